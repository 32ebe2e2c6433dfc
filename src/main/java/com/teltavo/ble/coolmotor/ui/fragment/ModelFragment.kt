/*
 * Lets the user pick a lighting preset for the M or S light type from a wheel list and tune its
 * lightness and speed with two seek bars. Each choice or drag goes out through ControlUtil, and
 * changed lists are stored through CommonUtil. initLayoutAfter restores mCtlData, loads the M list
 * and wires the wheel, the type buttons, the seek bars and reset. mCtlData, mModelData, mModelType
 * and mList are shared by all of these callbacks. onConnectEvent, which also runs from onResume,
 * shows only the type buttons of connected devices and switches type when only one kind is
 * present.
 */
package com.teltavo.ble.coolmotor.ui.fragment

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ClickUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.base.BaseFragment
import com.teltavo.ble.coolmotor.bluetooth.ControlUtil
import com.teltavo.ble.coolmotor.entity.ConnectEvent
import com.teltavo.ble.coolmotor.entity.CtrlInfoBean
import com.teltavo.ble.coolmotor.entity.DeviceBean
import com.teltavo.ble.coolmotor.entity.LightMode
import com.teltavo.ble.coolmotor.entity.ModelEntity
import com.teltavo.ble.coolmotor.mvp.i.IEmtpy
import com.teltavo.ble.coolmotor.mvp.p.EmptyPresenter
import com.teltavo.ble.coolmotor.ui.adapter.ModelItemViewProvider
import com.teltavo.ble.coolmotor.ui.widget.ChenSeekBar
import com.teltavo.ble.coolmotor.ui.widget.WheelRecyclerView
import com.teltavo.ble.coolmotor.ui.widget.scrollpicker.library.IViewProvider
import com.teltavo.ble.coolmotor.ui.widget.scrollpicker.library.adapter.ScrollPickerAdapter
import com.teltavo.ble.coolmotor.util.CommonUtil
import com.teltavo.ble.coolmotor.util.speed
import com.squareup.otto.Subscribe

class ModelFragment : BaseFragment<IEmtpy, EmptyPresenter>() {
    protected override fun isGetOnBus(): Boolean
        = true

    override fun initPresenter(): EmptyPresenter {
        return EmptyPresenter()
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_mode
    }

    /**
     * Assigned first thing in initLayoutAfter; every listener and onDestroyView read it, so none
     * may run before that.
     */
    private lateinit var mCtlData: CtrlInfoBean
    /**
     * Preset last chosen on the wheel; stays null until a selection, and seek bar edits are
     * written back into it only when set.
     */
    private var mModelData: ModelEntity? = null
    /**
     * Starts as M, matching the M button being shown and disabled in initLayoutAfter.
     */
    private var mModelType = LightMode.M
    /**
     * One list instance handed to the wheel and to saveModelList; it is refilled in place rather
     * than replaced, so pins and seek bar edits land in the same list that gets saved.
     */
    private val mList = mutableListOf<ModelEntity>()
    override fun initLayoutAfter(savedInstanceState: Bundle?) {
        // Keyed by the class simple name, the same key onDestroyView saves under, so the control
        // values survive the view being rebuilt.
        mCtlData = CommonUtil.getViewRecord(javaClass.simpleName)
        requireView().findViewById<View>(R.id.imgM).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.imgM).isEnabled = false
        changeModelType()

        requireView().findViewById<WheelRecyclerView>(R.id.wheelList).setOnSelectListener(object : WheelRecyclerView.OnSelectListener {
            override fun onSelect(position: Int, entity: ModelEntity) {

                // Skips when the entity equals the current preset, so repeated select callbacks
                // for the same item do not resend it.
                if (mModelData == entity) return
                mModelData = entity
                Log.e("TAG", "initLayoutAfter: ")
                ControlUtil.getInstance().sendModel(entity)
                // Copies the preset's lightness, transition time and strokes into mCtlData, so the
                // seek bars and later sendCtl calls start from the preset's values.
                mCtlData.lightness = entity.lightness
                mCtlData.transitionTime = entity.transitionTime
                mCtlData.strokes = entity.strokes
                requireView().findViewById<ChenSeekBar>(R.id.sbLightness).setProgress(mCtlData.lightness)
                requireView().findViewById<ChenSeekBar>(R.id.sbSpeed).setProgress(mCtlData.speed())
                checkStatus()
            }
        })

        requireView().findViewById<WheelRecyclerView>(R.id.wheelList).setOnItemViewClickListener(object : WheelRecyclerView.OnItemViewClickListener {
            override fun onItemViewClick(view: View?, position: Int, entity: ModelEntity) {
                // Pins the clicked item: it moves to index 0 and every sortIndex is renumbered to
                // its position. Example: clicking position 3 in [a,b,c,d] gives [d,a,b,c] with
                // sortIndex 0 to 3, which is then saved under the current type.
                entity.topMark = true
                mList.removeAt(position)
                mList.add(0, entity)
                mList.forEachIndexed { index, modelEntity ->
                    modelEntity.sortIndex = index
                }
                entity.speed()
                requireView().findViewById<WheelRecyclerView>(R.id.wheelList).setData(mList)
                CommonUtil.saveModelList(mList, mModelType)
            }
        })

        requireView().findViewById<ChenSeekBar>(R.id.sbSpeed).setStep(10)
        requireView().findViewById<ChenSeekBar>(R.id.sbLightness).setStep(3)
        initClickEvent()
        requireView().findViewById<TextView>(R.id.btn_reset).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                resetModelData()
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // Passes a fresh event so button visibility and type match the connected devices again
        // after the fragment returns; the handler ignores the event's contents.
        onConnectEvent(ConnectEvent())
    }

    private fun setData(list: MutableList<ModelEntity>) {
        list.add(0, ModelEntity(true))
        list.add(0, ModelEntity(true))
        list.add(ModelEntity(true))
        list.add(ModelEntity(true))
        val builder = ScrollPickerAdapter.ScrollPickerAdapterBuilder<ModelEntity?>(context)
                .setDataList(list)
                .selectedItemOffset(2)
                .visibleItemNumber(5)
                .setItemViewProvider(ModelItemViewProvider() as IViewProvider<ModelEntity?>) //为RecyclerView的item提供视图
                .setOnClickListener(object : ScrollPickerAdapter.OnClickListener {
                    override fun onSelectedItemClicked(v: View) {
                        val entity = v.tag as ModelEntity
                        LogUtils.e("选中：" + entity.modelNameZh)
                        mModelData = entity
                        ControlUtil.getInstance().sendModel(entity)
                        mCtlData.lightness = entity.lightness
                        mCtlData.transitionTime = entity.transitionTime
                        mCtlData.strokes = entity.strokes
                        requireView().findViewById<ChenSeekBar>(R.id.sbLightness).setProgress(mCtlData.lightness)
                        requireView().findViewById<ChenSeekBar>(R.id.sbSpeed).setProgress(mCtlData.speed())
                        checkStatus()
                    }
                })
                .setOnScrolledListener(object : ScrollPickerAdapter.OnScrollListener {
                    override fun onScrolled(currentItemView: View?) {
                    }

                })
    }

    private fun initClickEvent() {
        // Debounced taps on either type button set mModelType and reload the list and icons for
        // that type.
        ClickUtils.applyGlobalDebouncing(arrayOf<View>(
                requireView().findViewById(R.id.imgS),
                requireView().findViewById(R.id.imgM)), object : View.OnClickListener {
            override fun onClick(v: View) {
                when (v.id) {
                    R.id.imgS -> mModelType = LightMode.S
                    R.id.imgM -> mModelType = LightMode.M
                }
                changeModelType()
            }
        })

        requireView().findViewById<ChenSeekBar>(R.id.sbLightness).setListener(object : ChenSeekBar.SeekBarListener {
            override fun onProgress(progress: Int, isEnd: Boolean) {
                // Sends on every progress step, with setSave telling whether the drag has ended.
                // Only on the end step is the value written into the selected preset and the list
                // saved, so a drag does not write storage at each step.
                mCtlData.lightness = progress
                mCtlData.setSave(isEnd)
                Log.e("TAG", "onProgress:sbLightness: $progress")
                ControlUtil.getInstance().sendCtl(mCtlData)
                if (isEnd && mModelData != null) {
                    mModelData?.lightness = progress
                    CommonUtil.saveModelList(mList, mModelType)
                }
                if (isEnd) {
                    checkStatus()
                }
            }
        })
        requireView().findViewById<ChenSeekBar>(R.id.sbSpeed).setListener(object : ChenSeekBar.SeekBarListener {
            override fun onProgress(progress: Int, isEnd: Boolean) {
                // Same pattern as the lightness bar: send on every step, and update the preset and
                // save only when isEnd is true.
                mCtlData.speed(progress)
                mCtlData.setSave(isEnd)
                ControlUtil.getInstance().sendCtl(mCtlData)
                if (isEnd && mModelData != null) {
                    mModelData?.speed(progress)
                    CommonUtil.saveModelList(mList, mModelType)
                }
                if (isEnd) {
                    checkStatus()
                }
            }
        })
    }


    private fun changeModelType() {
        // Clears and refills mList instead of reassigning it, so the listeners and saveModelList
        // keep working on the same instance the wheel shows.
        val list = CommonUtil.getModelList(mModelType)
        mList.clear()
        mList.addAll(list.toMutableList())
        requireView().findViewById<WheelRecyclerView>(R.id.wheelList).setData(mList)
        requireView().findViewById<ImageView>(R.id.imgS).setImageResource(if (mModelType == LightMode.S) R.mipmap.ic_s_1 else R.mipmap.ic_s_0)
        requireView().findViewById<ImageView>(R.id.imgM).setImageResource(if (mModelType == LightMode.M) R.mipmap.ic_m_1 else R.mipmap.ic_m_0)
        // M starts disabled as the shown list; once S is shown it must take taps again.
        requireView().findViewById<View>(R.id.imgM).isEnabled = mModelType != LightMode.M
    }

    fun resetModelData() {
        // Deletes the stored list for the current type, so the following getModelList no longer
        // sees the user's pins and edits.
        SPUtils.getInstance().remove("model_list_" + mModelType.toString())
        var list = CommonUtil.getModelList(mModelType)
        mList.clear()
        mList.addAll(list.toMutableList())
        requireView().findViewById<WheelRecyclerView>(R.id.wheelList).setData(mList)

    }

    override fun onDestroyView() {
        // Stores the current control values before the view goes away; initLayoutAfter reads them
        // back under the same key.
        CommonUtil.saveViewRecord(javaClass.simpleName, mCtlData)
        super.onDestroyView()
    }

    @Subscribe
    fun onConnectEvent(event: ConnectEvent) {
        // Does nothing when the fragment has no activity. The block runs on the UI thread because
        // it touches views.
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                val control = ControlUtil.getInstance().getControl()
                val deviceList = control?.deviceList
                Log.e("TAG", "onConnectEvent: " + Gson().toJson(deviceList))
                Log.e("TAG", "onConnectEvent: " + deviceList)
                Log.e("TAG", "onConnectEvent: " + deviceList?.size)
                // A null or empty device list leaves the buttons and type as they were.
                if ((deviceList?.size ?: 0) > 0) {
                    val bean: DeviceBean? = deviceList?.firstOrNull { it.lightModel == LightMode.M }
                    val sBean: DeviceBean? = deviceList?.firstOrNull { it.lightModel == LightMode.S }
                    // INVISIBLE hides a button for an absent type while keeping its layout space.
                    requireView().findViewById<ImageView>(R.id.imgS).visibility = if (sBean != null) View.VISIBLE else View.INVISIBLE
                    requireView().findViewById<ImageView>(R.id.imgM).visibility = if (bean != null) View.VISIBLE else View.INVISIBLE
                    // The type switches only when exactly one kind is connected. Example: devices
                    // [S] gives S visible, M invisible, type S and a reloaded list. With both
                    // kinds, the user's current choice stays.
                    if (sBean != null && bean == null) {
                        mModelType = LightMode.S
                        changeModelType()
                    } else if (sBean == null && bean != null) {
                        mModelType = LightMode.M
                        changeModelType()
                    }
                }
            }

        })
    }
}
