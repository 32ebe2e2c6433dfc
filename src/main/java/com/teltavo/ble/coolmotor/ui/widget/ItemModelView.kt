/*
 * A list row that shows a model entry's index, localized name and top-mark icon. setData binds the
 * entry and its position. When the check icon is clicked, that stored pair goes to the
 * WheelRecyclerView listener. setPlaceholder hides the row's content but keeps its space.
 * setSelection switches the selected state of the name and its container together.
 */
package com.teltavo.ble.coolmotor.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.base.BaseRelativeLayout
import com.teltavo.ble.coolmotor.entity.ModelEntity

import java.util.Locale

private val ItemModelView.imgCheck get() = findViewById<ImageView>(R.id.imgCheck)
private val ItemModelView.layout get() = findViewById<View>(R.id.layout)
private val ItemModelView.tvName get() = findViewById<TextView>(R.id.tvName)

/**
 * 模型自定义View
 */
class ItemModelView : BaseRelativeLayout {

    private var mPosition: Int = 0  //记录位置信息

    private var mData: ModelEntity? = null

    private var mOnItemViewClickListener: WheelRecyclerView.OnItemViewClickListener? = null

    private var mSelection: Boolean = false  //判断当前view 是否处于选中状态

    // This is evaluated once on first access, so a locale change afterwards is not reflected.
    val isZh by lazy { checkLanIsZH() }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun getLayoutId(): Int {
        return R.layout.item_model
    }

    override fun initAfter() {
        imgCheck.setOnClickListener {
            val listener = mOnItemViewClickListener
            if (listener != null) {
                // A click does nothing if no listener is set or no data has been bound yet.
                listener.onItemViewClick(it, mPosition, mData ?: return@setOnClickListener)
            }
        }
    }


    fun getModelName(): String {
        return mData?.modelName ?: ("占位：$mPosition")
    }

    fun setData(data: ModelEntity, position: Int) {
        mData = data
        mPosition = position
        layout.visibility = View.VISIBLE

        checkLanIsZH()
        val name =
            String.format("%s.%s", data.index, if (isZh) data.modelName else data.modelNameEn)
        tvName.text = name
        imgCheck.setImageResource(if (data.topMark) R.mipmap.ic_top_1 else R.mipmap.ic_top_0)
    }

    internal fun checkLanIsZH(): Boolean {
        val locale = Locale.getDefault()
        // The language code is uppercased, so "zh" matches the "ZH" check.
        val language = locale.language?.toUpperCase()
        return language?.contains("ZH") ?: false
    }


    fun setItemChildClickListener(listener: WheelRecyclerView.OnItemViewClickListener) {
        mOnItemViewClickListener = listener
    }

    fun setPlaceholder() {
        // INVISIBLE keeps the row's size, unlike GONE.
        layout.visibility = View.INVISIBLE
    }

    fun setSelection(isSelect: Boolean) {
        tvName.isSelected = isSelect
        layout.isSelected = isSelect
        mSelection = isSelect
    }
}
