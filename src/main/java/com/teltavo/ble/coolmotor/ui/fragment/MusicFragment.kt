/*
 * Runs a music screen that plays tracks, draws a bar visualizer from FFT data and streams volume
 * and a cycling color to a Bluetooth controller through ControlUtil. initLayoutAfter resets the
 * player position, prepares the control bean, wires the buttons and requests storage and
 * microphone permissions. Inside the permission callback the player is set up and the presenter is
 * asked for tracks, which come back through onMusicList and are handed to PlayerUtil. After that,
 * PlayerUtil's listener drives the screen: progress, duration, play-state and FFT callbacks. While
 * a track plays, a 500 ms timer rotates the color and raises mSendColor, so the next FFT frame
 * sends a color packet instead of a control packet.
 */
package com.teltavo.ble.coolmotor.ui.fragment

import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.blankj.utilcode.util.ClickUtils
import com.blankj.utilcode.util.PermissionUtils
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.base.BaseFragment
import com.teltavo.ble.coolmotor.bluetooth.ControlUtil
import com.teltavo.ble.coolmotor.entity.CtrlInfoBean
import com.teltavo.ble.coolmotor.entity.MusicEntity
import com.teltavo.ble.coolmotor.mvp.i.IMusic
import com.teltavo.ble.coolmotor.mvp.p.MusicPresenter
import com.teltavo.ble.coolmotor.ui.pop.PopMusicList
import com.teltavo.ble.coolmotor.ui.widget.musicWave.BarGraphRenderer
import com.teltavo.ble.coolmotor.ui.widget.musicWave.VisualizerView
import com.teltavo.ble.coolmotor.util.CommonUtil
import com.teltavo.ble.coolmotor.util.PlayerUtil
import com.teltavo.ble.coolmotor.util.SaveUtils

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

// Like the synthetic views they replace: null once the fragment has no view.
private val MusicFragment.waveView get() = VisualizerView::class.java.cast(view?.findViewById(R.id.waveView))
private val MusicFragment.sbMusic get() = SeekBar::class.java.cast(view?.findViewById(R.id.sbMusic))
private val MusicFragment.tvLeftTime get() = TextView::class.java.cast(view?.findViewById(R.id.tvLeftTime))
private val MusicFragment.tvRightTime get() = TextView::class.java.cast(view?.findViewById(R.id.tvRightTime))
private val MusicFragment.tvTitle get() = TextView::class.java.cast(view?.findViewById(R.id.tvTitle))
private val MusicFragment.tvAuthor get() = TextView::class.java.cast(view?.findViewById(R.id.tvAuthor))
private val MusicFragment.imgPicture get() = ImageView::class.java.cast(view?.findViewById(R.id.imgPicture))
private val MusicFragment.btnPlay get() = ImageView::class.java.cast(view?.findViewById(R.id.btnPlay))
private val MusicFragment.btnBack get() = ImageView::class.java.cast(view?.findViewById(R.id.btnBack))
private val MusicFragment.btnList get() = ImageView::class.java.cast(view?.findViewById(R.id.btnList))
private val MusicFragment.btnNext get() = ImageView::class.java.cast(view?.findViewById(R.id.btnNext))
private val MusicFragment.btnPrev get() = ImageView::class.java.cast(view?.findViewById(R.id.btnPrev))

class MusicFragment : BaseFragment<IMusic, MusicPresenter>(), IMusic {

    // Control packet shared by the color timer (sets color) and the FFT callback (sets volume); it
    // is assigned in initLayoutAfter before the permission callback can start the player, which
    // the listener relies on.
    private lateinit var mCtlData: CtrlInfoBean

    // Indices reported by PlayerUtil (play state, popup selection) are used to look up tracks in
    // this list.
    var mMusicList = mutableListOf<MusicEntity>()

    // True from touch-down to release on the seek bar, so player progress does not fight the
    // user's drag.
    private var isUserChange = false
    private var mPopList: PopMusicList? = null
    // Handle of the running color timer; disposed before a new one starts, so at most one runs at
    // a time.
    private var mColorDisposable: Disposable? = null
    // Seven color keys picked by tick count modulo 7 and turned into real colors by
    // CommonUtil.getModelColor.
    private val colors = arrayOf(
        "COLOR_RED_DATA",
        "COLOR_BLUE_DATA",
        "COLOR_GREEN_DATA",
        "COLOR_YELLOW_DATA",
        "COLOR_CYAN_DATA",
        "COLOR_PURPLE_DATA",
        "COLOR_WHITE_DATA"
    )

    // True means the next FFT frame sends a color packet; the timer sets it and the FFT callback
    // clears it. It starts true, so the first frame sends color.
    var mSendColor = true

    override fun initPresenter(): MusicPresenter {
        return MusicPresenter()
    }

    override fun setLayoutId(): Int {
        return R.layout.framgent_music
    }

    override fun initLayoutAfter(savedInstanceState: Bundle?) {
        // Starts from the first track, before the list has loaded.
        PlayerUtil.INSTANCE.posotion = 0
        // 标记新进入该模式
        SaveUtils.saveNewFragment(true)
        mCtlData = CommonUtil.getCtlBean().apply {
            isSave = false
        }
        initClickEvent()
        // Player setup and list loading run only in this callback, so nothing plays until the
        // permission dialog is answered.
        PermissionUtils.permission("STORAGE", "MICROPHONE")
            .callback(object : PermissionUtils.SingleCallback {
                override fun callback(
                    isAllGranted: Boolean,
                    granted: MutableList<String>,
                    deniedForever: MutableList<String>,
                    denied: MutableList<String>
                ) {
                    initPlayer()
                    mPresenter.getMusicList()
                }
            }).request()
    }


    private fun initPlayer() {
        // 提取播放时的声音数据，然后展示出来声音的震动
        val audioPaint = Paint()
        audioPaint.strokeWidth = 10f
        audioPaint.isAntiAlias = true
        audioPaint.color = Color.parseColor("#cc2009")
        // The renderer draws the FFT bytes that onFftDataCapture passes to waveView, using the red
        // paint above.
        val audioRenderer = BarGraphRenderer(5, audioPaint, false)
        waveView.addRenderer(audioRenderer)
        // 设置音乐播放监听
        context?.apply {
            // Skipped when the fragment has no context.
            PlayerUtil.INSTANCE.initPlayer(this)
        }
        PlayerUtil.INSTANCE.setListener(object : PlayerUtil.PlayerListener {
            //音乐播放过程中毫秒数
            override fun onProgress(progress: Int) {
                // While the user drags the thumb, the player's position does not move it.
                if (isUserChange) return
                activity?.apply {
                    sbMusic.progress = progress
                    tvLeftTime.text = CommonUtil.timeParse(progress.toLong())
                }

            }

            //音乐播放总时长
            override fun onDurationResult(totalTime: Int) {
                // Max and progress are both in milliseconds, so the thumb position can be passed
                // back to setSeek unchanged.
                sbMusic.max = totalTime
                tvRightTime.text = CommonUtil.timeParse(totalTime.toLong())
            }

            //音乐播放状态 播放或者停止（暂停、继续）
            override fun onPlayStateChange(state: PlayerUtil.PlayState, position: Int) {

                // Guards against stale callbacks: fragment leaving, position beyond the list (for
                // example position 0 while the list is still empty), or the activity finishing or
                // the view gone.
                if (this@MusicFragment.isRemoving) return
                if (mMusicList.size <= position) return
                if (activity != null && activity!!.isFinishing || imgPicture == null) return
                val music: MusicEntity = mMusicList[position]
                activity?.runOnUiThread {
                    // START starts the color timer and shows the stop icon; every other state
                    // shows the start icon and stops the timer.
                    if (state == PlayerUtil.PlayState.START) {
                        btnPlay.setImageResource(R.mipmap.ic_music_stop)
                        sendColor()
                    } else {
                        btnPlay.setImageResource(R.mipmap.ic_music_start)
                        stopSendColor()
                    }
                    showMusicInfo(music)
                }
                checkStatus()

            }

            //获取音频数据
            override fun onFftDataCapture(mean: Double, bytes: ByteArray) {
                // Paused frames are neither drawn nor sent.
                if (PlayerUtil.INSTANCE.getState() == PlayerUtil.PlayState.PAUSE) return
                activity?.runOnUiThread {
                    //展示震动条
                    waveView.updateVisualizerFFT(bytes)
                }
                // 发送声音的数据
                mCtlData.setVolume(mean)
                // One packet per frame. Example: the tick at 0 ms sets the first color and the
                // flag, the next frame sends a color packet and clears it, and later frames send
                // control packets until the 500 ms tick sets the next color.
                if (mSendColor) {
                    mSendColor = false
                    ControlUtil.getInstance().sendColor(mCtlData)
                } else {
                    ControlUtil.getInstance().sendCtl(mCtlData)
                }

            }

        })
    }


    fun sendColor() {
        mColorDisposable?.dispose()
        // The first tick fires at once; count 7 gives 7 % 7 = 0, so the cycle wraps back to the
        // first color. RxJava's interval ticks on its computation scheduler, not the UI thread.
        mColorDisposable = Observable.interval(0, 500, TimeUnit.MILLISECONDS)
            .doOnNext { count ->
                Log.e("sendColor", "count=" + count)
                val color = colors[(count % 7).toInt()]
                mCtlData.color = CommonUtil.getModelColor(color)
                mSendColor = true
            }.subscribe()
    }

    fun stopSendColor() {
        mColorDisposable?.dispose()
    }

    fun showMusicInfo(music: MusicEntity) {
        // A missing url is passed as an empty string, and a null bitmap falls back to the default
        // picture.
        val bitmap = mPresenter.getBitmap(music.url ?: "")
        if (bitmap == null)
            imgPicture.setImageResource(R.mipmap.pic_music_def)
        else
            imgPicture.setImageBitmap(bitmap)
        tvTitle.text = music.title
        tvAuthor.text = music.author
    }

    /**
     * 按钮的点击事件监听
     */
    private fun initClickEvent() {
        // One shared debounce covers all five buttons, so quick repeat taps on any of them are
        // dropped.
        ClickUtils.applyGlobalDebouncing(
            arrayOf(
                btnBack,
                btnList,
                btnNext,
                btnPlay,
                btnPrev
            ),
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    when (view.id) {
                        R.id.btnBack -> {
                            // Seeking to 0 restarts the current track.
                            PlayerUtil.INSTANCE.setSeek(0)
                        }
                        R.id.btnList -> {
                            showMusicList()
                        }
                        R.id.btnNext -> {
                            PlayerUtil.INSTANCE.next()
                        }
                        R.id.btnPrev -> {
                            PlayerUtil.INSTANCE.previous()
                        }
                        R.id.btnPlay -> {
                            Log.e("TAG", "startPlayer: 点击次数")
                            PlayerUtil.INSTANCE.startOrPause()
                        }
                    }
                }
            })
        sbMusic.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isUserChange = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // The flag is cleared before seeking so progress callbacks move the thumb again
                // from the new position.
                isUserChange = false
                PlayerUtil.INSTANCE.setSeek(sbMusic.progress)
            }

        })
    }

    private fun showMusicList() {
        // The popup is created once and reused; its data and current position are refreshed each
        // time it is shown.
        if (mPopList == null) {
            mPopList = PopMusicList(mContext()).apply {
                setListener(object : PopMusicList.PopMusicListListener {
                    override fun onMusicSelect(position: Int) {
                        PlayerUtil.INSTANCE.startPlayer(position)
                    }
                })
            }
        }
        mPopList?.setData(mMusicList, PlayerUtil.INSTANCE.getPosition())
        mPopList?.showAtLocation(btnBack, Gravity.BOTTOM, 0, 0)
    }

    // Pauses playback and stops the color timer before the fragment is destroyed.
    override fun onDestroy() {
        PlayerUtil.INSTANCE.pause()
        stopSendColor()
        super.onDestroy()
    }

    // Same pause and timer stop as onDestroy, callable while the fragment stays alive.
    fun stop() {
        PlayerUtil.INSTANCE.pause()
        stopSendColor()
    }

    override fun onMusicList(list: List<MusicEntity>) {
        // Contents are replaced in place, so mMusicList stays the same list object; the first
        // track's info is shown without starting playback.
        mMusicList.clear()
        mMusicList.addAll(list)
        PlayerUtil.INSTANCE.setMusicList(mMusicList)
        if (list.isNotEmpty()) {
            showMusicInfo(mMusicList[0])
        }
    }
}
