package com.teltavo.ble.coolmotor.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.teltavo.ble.coolmotor.entity.ModelEntity

import kotlin.math.abs

/**
 * Vertical wheel of ItemModelView rows, VISIBLE_COUNT rows high. Two placeholder rows before and
 * after the data let the first and last scenes reach the middle row. The row that settles in the
 * middle is selected; positions reported to the listeners are indexes into the list given to
 * setData.
 */
class WheelRecyclerView : RecyclerView {

    interface OnSelectListener {
        fun onSelect(position: Int, entity: ModelEntity)
    }

    interface OnItemViewClickListener {
        fun onItemViewClick(view: View?, position: Int, entity: ModelEntity)
    }

    private var mData: MutableList<ModelEntity> = mutableListOf()

    /**
     * Adapter position of the selected row, placeholders included.
     */
    private var mSelectPosition = PLACEHOLDER_COUNT

    private var mOnSelectListener: OnSelectListener? = null

    private var mOnItemViewClickListener: OnItemViewClickListener? = null

    /**
     * Given to every row, so a listener set after binding still gets the pin clicks.
     */
    private val mItemChildClickListener = object : OnItemViewClickListener {
        override fun onItemViewClick(view: View?, position: Int, entity: ModelEntity) {
            mOnItemViewClickListener?.onItemViewClick(view, position, entity)
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = WheelAdapter()
        LinearSnapHelper().attachToRecyclerView(this)
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == SCROLL_STATE_IDLE) {
                    selectCenterRow()
                }
            }
        })
    }

    /**
     * Shows the list from its first entry, highlighted in the middle row. Call again with the same
     * list after changing it.
     */
    fun setData(list: MutableList<ModelEntity>) {
        mData = list
        mSelectPosition = PLACEHOLDER_COUNT
        adapter?.notifyDataSetChanged()
        scrollToPosition(0)
    }

    fun setOnSelectListener(listener: OnSelectListener) {
        mOnSelectListener = listener
    }

    fun setOnItemViewClickListener(listener: OnItemViewClickListener) {
        mOnItemViewClickListener = listener
    }

    /**
     * Selects the data row nearest to the vertical centre and reports it.
     */
    private fun selectCenterRow() {
        val center = height / 2f
        var centerView: View? = null
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (centerView == null || abs((child.top + child.bottom) / 2f - center)
                    < abs((centerView.top + centerView.bottom) / 2f - center)) {
                centerView = child
            }
        }
        val position = getChildAdapterPosition(centerView ?: return)
        val index = position - PLACEHOLDER_COUNT
        if (index !in mData.indices) return
        mSelectPosition = position
        for (i in 0 until childCount) {
            (getChildAt(i) as ItemModelView).setSelection(getChildAt(i) == centerView)
        }
        mOnSelectListener?.onSelect(index, mData[index])
    }

    private inner class WheelAdapter : Adapter<ViewHolder>() {

        override fun getItemCount(): Int {
            return mData.size + PLACEHOLDER_COUNT * 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = ItemModelView(parent.context)
            view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT,
                    if (parent.measuredHeight > 0) parent.measuredHeight / VISIBLE_COUNT else LayoutParams.WRAP_CONTENT)
            return object : ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val itemView = holder.itemView as ItemModelView
            val index = position - PLACEHOLDER_COUNT
            if (index in mData.indices) {
                itemView.setData(mData[index], index)
                itemView.setItemChildClickListener(mItemChildClickListener)
                // A tap on the row scrolls it to the middle, where it is selected once idle.
                itemView.setOnClickListener {
                    smoothScrollBy(0, (it.top + it.bottom) / 2 - height / 2)
                }
            } else {
                itemView.setPlaceholder()
                itemView.setOnClickListener(null)
            }
            itemView.setSelection(position == mSelectPosition)
        }
    }

    companion object {
        private const val PLACEHOLDER_COUNT = 2
        private const val VISIBLE_COUNT = PLACEHOLDER_COUNT * 2 + 1
    }
}
