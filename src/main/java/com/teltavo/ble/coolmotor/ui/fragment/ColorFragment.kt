/*
 * Runs a colour-control screen with a colour disk, six editable preset swatches, five standard
 * swatches, a white tile, and sliders for lightness and strobe speed. Every control writes into
 * one shared CtrlInfoBean and sends it through ControlUtil. The record is loaded under the class's
 * simple name in initLayoutAfter and saved back in onDestroyView, so initLayoutAfter must run
 * before any listener fires. Tapping a preset swatch makes it the edit target, and later disk
 * picks recolour and persist that slot. Tapping a standard swatch or the white tile clears the
 * edit target, and finished changes end with a call to checkStatus.
 */
package com.teltavo.ble.coolmotor.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.blankj.utilcode.util.ClickUtils
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.base.BaseApplication
import com.teltavo.ble.coolmotor.base.BaseFragment
import com.teltavo.ble.coolmotor.bluetooth.ControlUtil
import com.teltavo.ble.coolmotor.entity.CtrlInfoBean
import com.teltavo.ble.coolmotor.mvp.i.IEmtpy
import com.teltavo.ble.coolmotor.mvp.p.EmptyPresenter
import com.teltavo.ble.coolmotor.ui.widget.ChenSeekBar
import com.teltavo.ble.coolmotor.ui.widget.CircleView
import com.teltavo.ble.coolmotor.ui.widget.ColorDiskView
import com.teltavo.ble.coolmotor.util.CommonUtil
import com.teltavo.ble.coolmotor.util.SaveUtils
import com.teltavo.ble.coolmotor.util.speed

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.ArrayList
import java.util.concurrent.TimeUnit

class ColorFragment : BaseFragment<IEmtpy, EmptyPresenter>() {

    /**
     * Time in milliseconds of the last colour sent while the disk was still being dragged;
     * onPickColor compares it with CommonUtil.INTERVAL_TIME_PICK_COLOR.
     */
    private var mLastPickTime: Long = 0

    /**
     * Assigned only in initLayoutAfter, so any listener or onDestroyView reaching it before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mCtrlData: CtrlInfoBean

    /**
     * Position i in the preset view list matches position i in mPresetColors; both click handling
     * and onPickColor map a view to its colour slot through indexOf.
     */
    private var mPresetViewList = ArrayList<CircleView>()
    private var mStandardViewList = ArrayList<CircleView>()
    private var mPresetColors = ArrayList<Int>()

    /**
     * The preset swatch being edited, or null. It is only ever set to a member of mPresetViewList,
     * and it is cleared when that swatch is tapped again or any standard swatch or the white tile
     * is tapped.
     */
    private var mEditPreset: CircleView? = null

    override fun initPresenter(): EmptyPresenter {
        return EmptyPresenter()
    }

    override fun initLayoutAfter(savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.tvTitle).text = BaseApplication.product.title

        mCtrlData = CommonUtil.getViewRecord(javaClass.simpleName)
        // Strokes is reset to 0 on every load, whatever value was saved with the record.
        mCtrlData.strokes = 0
        requireView().findViewById<ChenSeekBar>(R.id.sbLightness).setProgress(mCtrlData.lightness)
        requireView().findViewById<ChenSeekBar>(R.id.sbStrobes).setProgress(mCtrlData.speed())
        requireView().findViewById<ChenSeekBar>(R.id.sbLightness).setLabelGravity(Gravity.LEFT)
        requireView().findViewById<ChenSeekBar>(R.id.sbStrobes).setLabelGravity(Gravity.LEFT)
        requireView().findViewById<ChenSeekBar>(R.id.sbStrobes).setRightGone(true)
        // A recreated view fills the lists again, so the old views and colours go first.
        mPresetViewList.clear()
        mStandardViewList.clear()
        mPresetColors.clear()
        mEditPreset = null
        // The loops below index these lists by view position, so at least six preset colours and
        // five standard colours are needed or an IndexOutOfBoundsException is thrown.
        mPresetColors.addAll(CommonUtil.getPresetColors())
        val standardColors = CommonUtil.getStandardColors()

        mPresetViewList.add(requireView().findViewById<CircleView>(R.id.viewPreset1))
        mPresetViewList.add(requireView().findViewById<CircleView>(R.id.viewPreset2))
        mPresetViewList.add(requireView().findViewById<CircleView>(R.id.viewPreset3))
        mPresetViewList.add(requireView().findViewById<CircleView>(R.id.viewPreset4))
        mPresetViewList.add(requireView().findViewById<CircleView>(R.id.viewPreset5))
        mPresetViewList.add(requireView().findViewById<CircleView>(R.id.viewPreset6))
        mStandardViewList.add(requireView().findViewById<CircleView>(R.id.viewStand1))
        mStandardViewList.add(requireView().findViewById<CircleView>(R.id.viewStand2))
        mStandardViewList.add(requireView().findViewById<CircleView>(R.id.viewStand3))
        mStandardViewList.add(requireView().findViewById<CircleView>(R.id.viewStand4))
        mStandardViewList.add(requireView().findViewById<CircleView>(R.id.viewStand5))
        for (index in mPresetViewList.indices) {
            mPresetViewList[index].setBackgroundColor(mPresetColors[index])
        }
        for (index in mStandardViewList.indices) {
            mStandardViewList[index].setBackgroundColor(standardColors[index])
        }
        requireView().findViewById<Switch>(R.id.swStrobes).isChecked = SaveUtils.getFlashOpen()
        // Turning strobes on sends the slider's current value as speed, while turning them off
        // always sends 99. For example, with the slider at 40, on sends speed 40 and off sends 99.
        // The flag is persisted so the switch starts in the same state next time.
        requireView().findViewById<Switch>(R.id.swStrobes).setOnCheckedChangeListener { _, isChecked ->
            SaveUtils.saveFlashOpen(isChecked)
            requireView().findViewById<ChenSeekBar>(R.id.sbStrobes).apply {
                if (isChecked) {
                    mCtrlData.speed(getProgress())
                } else {
                    mCtrlData.speed(99)
                }
            }
            // A toggle is a finished change, so it is always flagged for saving, unlike slider
            // drags where the flag follows isEnd.
            mCtrlData.setSave(true)
            ControlUtil.getInstance()
                    .sendCtl(mCtrlData)
            checkStatus()
        }

        initClickEvent()
    }

    /**
     * Every callback recolours the edited swatch on screen, but only the end event updates the
     * stored preset list. Mid-drag sends are rate-limited while the end event is always sent.
     */
    private fun onPickColor(color: Int, isEnd: Boolean) {
        mEditPreset?.setBackgroundColor(color)
        mCtrlData.color = color
        if (isEnd) {
            ControlUtil.getInstance().sendColor(mCtrlData)

            // A selected preset slot takes over the picked color and is persisted
            mEditPreset?.let {
                // The index cannot be -1 here, because mEditPreset is only assigned after the
                // click handler has found the view in this list.
                val index = mPresetViewList.indexOf(it)
                mPresetColors[index] = color
                CommonUtil.savePresetColors(mPresetColors)
            }

            checkStatus()
        } else {
            // Throttle color updates while the user is still dragging
            val nowTime = System.currentTimeMillis()
            if (nowTime - mLastPickTime > CommonUtil.INTERVAL_TIME_PICK_COLOR) {
                mLastPickTime = nowTime
                ControlUtil.getInstance().sendColor(mCtrlData)
            }
        }
    }

    private fun initClickEvent() {
        requireView().findViewById<ColorDiskView>(R.id.viewPickColor).setListener { color, isEnd ->
            onPickColor(color, isEnd)
        }
        // The listener removes itself on first use, so it runs only once, after layout has given
        // the disk its x and y. The delayed call below repeats the same sendPoint.
        requireView().findViewById<ColorDiskView>(R.id.viewPickColor).viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        requireView().findViewById<ColorDiskView>(R.id.viewPickColor).viewTreeObserver.removeOnGlobalLayoutListener(this)
                        requireView().findViewById<ColorDiskView>(R.id.viewPickColor).sendPoint(
                                requireView().findViewById<ColorDiskView>(R.id.viewPickColor).x.toDouble(),
                                requireView().findViewById<ColorDiskView>(R.id.viewPickColor).y.toDouble(),
                                false
                        )
                    }
                })
        Observable.just(0).delay(50, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The screen may have been left within the delay.
                    if (view == null) return@subscribe
                    requireView().findViewById<ColorDiskView>(R.id.viewPickColor).sendPoint(
                            requireView().findViewById<ColorDiskView>(R.id.viewPickColor).x.toDouble(),
                            requireView().findViewById<ColorDiskView>(R.id.viewPickColor).y.toDouble(),
                            false
                    )
                }

        // Lightness is sent on every move without throttling. setSave(isEnd) flags only the final
        // value of a drag for saving.
        requireView().findViewById<ChenSeekBar>(R.id.sbLightness).setListener { progress, isEnd ->
            mCtrlData.lightness = progress
            mCtrlData.setSave(isEnd)
            ControlUtil.getInstance().sendCtl(mCtrlData)
            if (isEnd) {
                checkStatus()
            }
        }
        requireView().findViewById<ChenSeekBar>(R.id.sbStrobes).setListener { progress, isEnd ->
            if (!requireView().findViewById<Switch>(R.id.swStrobes).isChecked) {
                return@setListener
            }
            mCtrlData.speed(progress)
            mCtrlData.setSave(isEnd)
            ControlUtil.getInstance().sendCtl(mCtrlData)
            if (isEnd) {
                checkStatus()
            }
        }
        ClickUtils.applyGlobalDebouncing(arrayOf<View>(
                requireView().findViewById<CircleView>(R.id.viewPreset1),
                requireView().findViewById<CircleView>(R.id.viewPreset2),
                requireView().findViewById<CircleView>(R.id.viewPreset3),
                requireView().findViewById<CircleView>(R.id.viewPreset4),
                requireView().findViewById<CircleView>(R.id.viewPreset5),
                requireView().findViewById<CircleView>(R.id.viewPreset6)
        )) { view ->
            val position = mPresetViewList.indexOf(view)
            if (position == -1) {
                return@applyGlobalDebouncing
            }
            // The preset's colour is sent before the selection check. Tapping an already selected
            // preset therefore still sends its colour, then deselects it, stops editing, and
            // returns without checkStatus.
            mCtrlData.color = mPresetColors[position]
            ControlUtil.getInstance().sendColor(mCtrlData)
            if (view.isSelected) {
                view.isSelected = false
                mEditPreset = null
                return@applyGlobalDebouncing
            }
            // Clearing both lists first keeps at most one swatch selected across presets and
            // standards.
            for (itemView in mPresetViewList) {
                itemView.isSelected = false
            }
            for (itemView in mStandardViewList) {
                itemView.isSelected = false
            }
            if (view is CircleView) {
                view.isSelected = true
            }
            // From here on, disk picks recolour this swatch and, on release, overwrite its slot in
            // mPresetColors.
            mEditPreset = view as CircleView
            checkStatus()
        }
        // The white tile is a RelativeLayout rather than a CircleView, so tapping it leaves every
        // swatch deselected.
        ClickUtils.applyGlobalDebouncing(arrayOf<View>(
                requireView().findViewById<RelativeLayout>(R.id.viewLight),
                requireView().findViewById<CircleView>(R.id.viewStand1),
                requireView().findViewById<CircleView>(R.id.viewStand2),
                requireView().findViewById<CircleView>(R.id.viewStand3),
                requireView().findViewById<CircleView>(R.id.viewStand4),
                requireView().findViewById<CircleView>(R.id.viewStand5)
        )) { view ->
            mEditPreset = null
            for (itemView in mPresetViewList) {
                itemView.isSelected = false
            }
            for (itemView in mStandardViewList) {
                itemView.isSelected = false
            }
            if (view is CircleView) {
                view.isSelected = true
            }
            when (view.id) {
                R.id.viewLight -> {
                    mCtrlData.color = Color.WHITE
                    ControlUtil.getInstance()
                            .sendColor(mCtrlData)
                }
                R.id.viewStand1 -> {
                    // The first standard swatch sends standard colour 0 only when the activity's
                    // intent has no type. Otherwise it sends grey, even though the swatch itself
                    // shows standard colour 0.
                    if (activity?.intent?.type == null) {
                        mCtrlData.color = CommonUtil.getStandardColors()[0]
                    } else {
                        mCtrlData.color = Color.parseColor("#808080")
                    }
                    ControlUtil.getInstance()
                            .sendColor(mCtrlData)
                }
                R.id.viewStand2 -> {
                    mCtrlData.color = CommonUtil.getStandardColors()[1]
                    ControlUtil.getInstance()
                            .sendColor(mCtrlData)
                }
                R.id.viewStand3 -> {
                    mCtrlData.color = CommonUtil.getStandardColors()[2]
                    ControlUtil.getInstance()
                            .sendColor(mCtrlData)
                }
                R.id.viewStand4 -> {
                    mCtrlData.color = CommonUtil.getStandardColors()[3]
                    ControlUtil.getInstance()
                            .sendColor(mCtrlData)
                }
                R.id.viewStand5 -> {
                    mCtrlData.color = CommonUtil.getStandardColors()[4]
                    ControlUtil.getInstance()
                            .sendColor(mCtrlData)
                }
            }
            // Each branch sends a colour before this runs, and an id not listed here sends nothing
            // but still reaches checkStatus.
            checkStatus()
        }
    }

    override fun onDestroyView() {
        // Saving before super stores the latest slider, colour and strobe state, which the next
        // initLayoutAfter reads back under the same key.
        CommonUtil.saveViewRecord(javaClass.simpleName, mCtrlData)
        super.onDestroyView()
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_color
    }
}
