/*
 * Turns microphone loudness into light commands. Once the lights are on and the microphone
 * permission is granted, MyMediaRecorder records to a file and reports decibel readings to
 * onVolumeDb. Each reading is scaled to a 0 to 1 volume on one shared CtrlInfoBean and sent
 * through ControlUtil. While recording, a 500 ms timer steps that bean's color through seven named
 * colors and flags the next reading to go out as a color command. isStart is set only by the
 * recorder's start callback, and stop undoes the timer, the wave animation and the recording.
 */
package com.teltavo.ble.coolmotor.ui.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView

import com.blankj.utilcode.util.ClickUtils
import com.blankj.utilcode.util.PermissionUtils
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.base.BaseFragment
import com.teltavo.ble.coolmotor.bluetooth.ControlUtil
import com.teltavo.ble.coolmotor.entity.CtrlInfoBean
import com.teltavo.ble.coolmotor.mvp.i.IEmtpy
import com.teltavo.ble.coolmotor.mvp.p.EmptyPresenter
import com.teltavo.ble.coolmotor.ui.ControlActivity
import com.teltavo.ble.coolmotor.ui.widget.ChenSeekBar
import com.teltavo.ble.coolmotor.ui.widget.WaveView
import com.teltavo.ble.coolmotor.util.CommonUtil
import com.teltavo.ble.coolmotor.util.MyMediaRecorder

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class RecordFragment : BaseFragment<IEmtpy, EmptyPresenter>(), MyMediaRecorder.RecorderListener {
    private var sensitivity = 100
    private var isStart = false

    override fun initPresenter(): EmptyPresenter {
        return EmptyPresenter()
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_record
    }

    override fun initLayoutAfter(savedInstanceState: Bundle?) {
        // The path is fixed, so every session gives the recorder the same file name.
        fileName = getFileName(mContext(), true)
        // This bean is the one object changed by the color timer and by every volume reading, and
        // it is what each command sends.
        mCtlData = CommonUtil.getCtlBean().apply { isSave = false }
        initWaveView()

        // Recording is tried as soon as the view is ready; the button below only toggles it after
        // that.
        toStart()

        ClickUtils.applyGlobalDebouncing(requireView().findViewById<ImageView>(R.id.imgRecord)) { v ->
            when (v.id) {
                R.id.imgRecord -> {
                    // isStart turns true only in onRecorderStart, so this branch follows the
                    // recorder's reported state rather than the last tap.
                    if (isStart) { //  关掉录音
                        stop()
                    } else { // 开始录音
                        toStart()
                    }
                }
            }
        }

        // Seeds the bar from mVarySize, which is 30 by default, so the noise floor in onVolumeDb
        // matches what the bar shows.
        requireView().findViewById<ChenSeekBar>(R.id.sbVolume).setProgress(mVarySize.toInt())
        requireView().findViewById<ChenSeekBar>(R.id.sbVolume).setListener(object :
            ChenSeekBar.SeekBarListener {
            override fun onProgress(progress: Int, isEnd: Boolean) {
                // Takes effect on the next decibel reading; a larger value lowers minVolume and
                // lets quieter sound through.
                mVarySize = progress.toDouble()
            }
        })
    }

    private lateinit var mCtlData: CtrlInfoBean
    private var mColorDisposable: Disposable? = null
    private fun sendColor() {
        mColorDisposable?.dispose()
        // Emits 0, 1, 2 and so on every 500 ms, starting at once, on RxJava's computation
        // scheduler.
        mColorDisposable = Observable.interval(0, 500, TimeUnit.MILLISECONDS)
            .doOnNext({ t ->
                Log.e("sendColor", "count=${t}")
                // Cycles through the seven colors: tick 9 gives 9 % 7 = 2, the third entry.
                val seq = t % 7
                val modelColorName:String = colors[seq.toInt()]
                mCtlData.color = CommonUtil.getModelColor(modelColorName)

                // Marks that the next decibel reading must be sent as a color command.
                mSendColor = true
            })
            .subscribe()
    }
    private fun stopSendColor() {
        mColorDisposable?.dispose()
    }

    private fun initWaveView() {
        requireView().findViewById<WaveView>(R.id.waveView).duration = 8000
        requireView().findViewById<WaveView>(R.id.waveView).style = Paint.Style.FILL
        requireView().findViewById<WaveView>(R.id.waveView).color = Color.parseColor("#80d3021c")
        requireView().findViewById<WaveView>(R.id.waveView).interpolator = DecelerateInterpolator()
    }

    private fun toStart() {
        // ControlActivity.mOnOff must be 1; otherwise the user is told the lights are off and
        // nothing starts.
        if (ControlActivity.mOnOff != 1) {
            showToast(getString(R.string.lights_off))
            return
        }

        // Recording begins only when every requested permission is granted; a denial does nothing
        // more.
        PermissionUtils.permission("MICROPHONE")
            .callback { isAllGranted, granted, deniedForever, denied ->
                if (isAllGranted) {
                    startRecording()
                }
            }
            .request()
    }

    private fun startRecording() {
        MyMediaRecorder.getInstance().startRecord(fileName, this@RecordFragment)
    }

    fun stop() {
        stopSendColor()
        // stop can run more than once: the view lookup is skipped once the view is gone, and the
        // isStart check limits stopRecord to one call per started session.
        if (view?.findViewById<WaveView>(R.id.waveView) != null) {
            view?.findViewById<WaveView>(R.id.waveView)?.stop()
        }
        if (isStart) {
            isStart = false
            MyMediaRecorder.getInstance().stopRecord()
        }
    }

    fun getFileName(context: Context, isAudio: Boolean): String {
        // The !! throws if the app's external Downloads directory cannot be obtained.
        val absolutePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath
        return String.format("%s/%s", absolutePath, if (isAudio) AUDIO_FILE_NAME else VIDEO_FILE_NAME)
    }

    override fun onDestroy() {
        super.onDestroy()
        // By this point the view may already be gone, which stop handles through its null-safe
        // lookup.
        stop()
    }

    // Recording reports into the view, so it ends with the view; a new view starts it again.
    override fun onDestroyView() {
        stop()
        super.onDestroyView()
    }



    /**
     * A decibel level at or above this gives full volume.
     */
    private val MAX_VOLUME: Int = 80

    private var mVarySize: Double = 30.0 // 可变值的大小

    override fun onVolumeDb(db: Double) {
        // This is the noise floor: the bar's maximum minus mVarySize.
        val minVolume = requireView().findViewById<ChenSeekBar>(R.id.sbVolume).getMax() - mVarySize
        val volume: Double
        if (db <= minVolume) {
            // 过滤下噪声
            mCtlData.onOff = 0
            volume = 0.0
        } else if (db >= MAX_VOLUME) {
            // 超过最大音量，取最大值
            mCtlData.onOff = 1
            volume = 1.0
        } else {
            // 按范围换算到 0~1
            mCtlData.onOff = 1
            // For example, with a bar maximum of 100 and mVarySize 30, minVolume is 70, so a
            // reading of 75 gives (75 - 70) / (80 - 70) = 0.5.
            volume = (db - minVolume) / (MAX_VOLUME - minVolume)
        }

        // The bean's onOff is updated even while the lights are off, but nothing is sent until
        // mOnOff is 1.
        if (ControlActivity.mOnOff != 1) return

        Log.e("mean：", "volume=${volume} onOff=${mCtlData.onOff}")
        mCtlData.setVolume(volume)

        // The first reading, and the first reading after each color tick, goes out with sendColor;
        // later readings use sendCtl until the next tick.
        if (mSendColor) {
            mSendColor = false
            ControlUtil.instance.sendColor(mCtlData, mCtlData.onOff)
        } else {
            ControlUtil.instance.sendCtl(mCtlData, mCtlData.onOff)
        }
    }

    private val AUDIO_FILE_NAME = "audiorecordtest.wav"
    private val VIDEO_FILE_NAME = "videorecordtest.3gp"
    internal var lastTime: Long = 0
    private var fileName: String? = null
    private val colors = arrayOf(
        "COLOR_RED_DATA",
        "COLOR_BLUE_DATA",
        "COLOR_GREEN_DATA",
        "COLOR_YELLOW_DATA",
        "COLOR_CYAN_DATA",
        "COLOR_PURPLE_DATA",
        "COLOR_WHITE_DATA"
    )
    /**
     * It is volatile because the interval thread sets it while onVolumeDb reads and clears it.
     */
    @Volatile
    private var mSendColor = true

    override fun onRecorderStart() {
        isStart = true
        requireView().findViewById<WaveView>(R.id.waveView).start()

        // The color timer runs only once the recorder confirms it has started.
        sendColor()
    }

    override fun onRecorderError(error: String?) {
        // isStart stays false, so the next tap calls toStart again.
        showToast("开启录音失败！")
    }
}
