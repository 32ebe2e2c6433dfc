/*
 * Plays a list of MusicEntity tracks by index through one shared MediaPlayer, and feeds a
 * Visualizer attached to the same audio session. initPlayer must run first: it creates the player,
 * makes track completion call next(), and registers an FFT callback. That callback reduces each
 * accepted spectrum to a 0..1 level and reports it, with the playback position, to the listener.
 * startPlayer either resumes the paused track or resets and loads the track at posotion; pause,
 * previous and next set posotion and playerState before calling it.
 */
package com.teltavo.ble.coolmotor.util

import android.content.Context
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.blankj.utilcode.util.LogUtils
import com.teltavo.ble.coolmotor.entity.MusicEntity

/**
 * 播放音乐工具类
 */
class PlayerUtil private constructor() {

    enum class PlayState { IDLE, PAUSE, START }

    var context: Context? = null
    /**
     * startPlayer resumes without reloading only when this is PAUSE; startOrPause pauses only when
     * it is START.
     */
    private var playerState: PlayState = PlayState.IDLE
    private var musicList = mutableListOf<MusicEntity>()
    private var mp: MediaPlayer? = null
    /**
     * This index may reach musicList.size after next(); startPlayer clamps it back.
     */
    var posotion: Int = 0//歌曲页码
    private var listener: PlayerListener? = null
    private val minSize = 0.25//最小范围
    private val maxSize = 0.90//最大范围
    /**
     * Time of the last accepted FFT frame; frames closer to it than INTERVAL_TIME are dropped.
     */
    internal var lastTime: Long = 0//上次执行时间
    val INTERVAL_TIME = CommonUtil.INTERVAL_TIME_MUSIC
    private var mVisualizer: Visualizer? = null//可视化控件
    val MAX_VOLUME = 60//最大音量
    var TAG = "TAG"


    interface PlayerListener {
        /**
         * @param mean 0-1对应幅度大小
         * @param data 波谱数据
         */
        fun onFftDataCapture(mean: Double, data: ByteArray)

        /**
         * @param state 播放状态
         * @param position 第几首
         */
        fun onPlayStateChange(state: PlayState, position: Int)

        /**
         * @param totalTime 音乐总时长，单位为毫秒
         */
        fun onDurationResult(totalTime: Int)

        /**
         * @param progress 音乐进度
         */
        fun onProgress(progress: Int)

    }

    fun setListener(listener: PlayerListener) {
        this.listener = listener
    }

    fun setMusicList(list: MutableList<MusicEntity>) {
        musicList = list
    }

    /**
     * Forcing IDLE makes startPlayer reset and load this index even if a track is paused.
     */
    fun startPlayer(position: Int) {
        posotion = position
        // Another track is loaded, not the paused one resumed.
        playerState = PlayState.IDLE
        startPlayer()
        Log.e(TAG, "startPlayer: 1??")
    }

    /**
     * From IDLE or PAUSE this calls startPlayer, which resumes only in the paused, no-new-fragment
     * case.
     */
    fun startOrPause() {
        when (playerState) {
            PlayState.START -> pause()
            else -> {
                startPlayer()
                Log.e(TAG, "startPlayer: 2??")
            }
        }
    }

    /**
     * Until this runs, mp and mVisualizer are null, so the other methods' ?. calls do nothing.
     */
    fun initPlayer(context: Context) {
        this.context = context

        /**
         * 实例化播放器
         */
        mp = MediaPlayer().apply {
            /**
             * 添加播放完成事件监听
             */
            setOnCompletionListener { next() }
        }

        /**
         * 添加播放错误事件监听
         */
        mp?.setOnErrorListener { _, _, _ ->
            false//返回false表示未处理该错误
        }

        /**
         * 获取AudioSessionId，关联到Visualizer
         */
        val audioSessionId = mp?.audioSessionId
        // Built on the player's audio session, so the Visualizer captures this player's output.
        if (audioSessionId != null) {
            mVisualizer = Visualizer(audioSessionId) // 指定控制的AudioSessionId

            /**
             * 设置采样范围
             */
            mVisualizer!!.captureSize = Visualizer.getCaptureSizeRange()[1] // 设置采样范围

            /**
             * 设置监听器，实现OnDataCaptureListener接口
             */
            mVisualizer?.setDataCaptureListener(object : Visualizer.OnDataCaptureListener {

                override fun onWaveFormDataCapture(visualizer: Visualizer, waveform: ByteArray, samplingRate: Int) {

                }

                override fun onFftDataCapture(visualizer: Visualizer, fft: ByteArray, samplingRate: Int) {

                    //因为频谱一般在一秒钟时间内变化多次，我们不需要调整的那么快，所以每隔INTERVAL_TIME毫秒采集一次数据，其他采集到的数据直接舍弃也不会影响最终效果
                    val now = System.currentTimeMillis()
                    // lastTime is updated only after this check passes, so dropped frames do not
                    // extend the wait.
                    if (Math.abs(lastTime - now) < INTERVAL_TIME) return
                    var v = 0L
                    for (i in fft.indices) {
                        // Each byte squared is at most 16384 (for -128), so the mean lies in
                        // 0..16384.
                        v += (fft[i] * fft[i]).toLong()
                    }
                    // Integer division truncates before the conversion to Double.
                    val mean = (v / fft.size).toDouble()

                    lastTime = now
                    //适配【0.25-0.90】大小
                    val size = mean / MAX_VOLUME
                    // Example: a mean of 30 gives size 0.5, which maps to (0.5-0.25)/0.65 ≈ 0.385.
                    // A mean of 12 gives 0.2, which becomes 0.0. A mean of 60 gives 1.0, which
                    // becomes 1.0.
                    val resultSize: Double = when {
                        size < minSize -> 0.0
                        size > maxSize -> 1.0
                        else -> (size - minSize) / (maxSize - minSize)
                    }
                    LogUtils.w("mean>>>$resultSize")
                    //回调监听器返回大小
                    listener?.onFftDataCapture(resultSize, fft)
                    //回调音乐播放时间进度
                    listener?.onProgress(mp?.currentPosition ?: 0)
                }

            }, Visualizer.getMaxCaptureRate(), false, true)//这个参数根据需要设置，我们选则采集快一些的
        }


    }

    /**
     * 开始播放，播放网络音乐需要缓冲的音乐需要考虑延时
     */
    fun startPlayer() {
        Log.e("TAG", "startPlayer: posotion=" + posotion)

        // With an empty list the index becomes -1, and the next check returns without playing.
        if (posotion >= musicList.size) posotion = musicList.size - 1//获取最后一首
        if (posotion < 0) {
            return
        }
        val url = musicList[posotion].url
        val uri = musicList[posotion].uri
        // An entry with neither a non-empty url nor a uri is skipped, leaving state and listener
        // untouched.
        if (!TextUtils.isEmpty(url) || uri != null) {
            try {
                // The flag is read and then cleared, so it forces a reload only once.
                val newFragment = SaveUtils.getNewFragment()
                SaveUtils.saveNewFragment(false)
                if (playerState == PlayState.PAUSE && !newFragment) {//如果上次是暂停，现在是开始
                    mp?.start()
                } else {

                    // reset returns the player to the idle state, where setDataSource is allowed.
                    mp?.reset()

                    when {

                        // A uri takes precedence over url. Loading it needs the context set in
                        // initPlayer.
                        uri != null -> {

                            Log.e(TAG, "startPlayer: uri")
                            context?.let {
                                Log.e(TAG, "startPlayer: 设置成功！")
                                mp?.setDataSource(it, uri)
                            }
                        }

                        else -> mp?.setDataSource(url)

                    }

                    // prepare is synchronous, so a network source blocks here while it buffers.
                    mp?.prepare()
                    mp?.start()
                }

                // If anything above throws, this and the callbacks are skipped, and playerState
                // keeps its previous value.
                playerState = PlayState.START

                mVisualizer?.enabled = true

                listener?.onPlayStateChange(playerState, posotion)

                listener?.onDurationResult(mp?.duration ?: 0)

            } catch (e: Exception) {

                e.printStackTrace()

            }
        }


    }

    /**
     * 暂停音乐
     */
    fun pause() {
        // State becomes PAUSE even when nothing was playing, so the next startPlayer takes the
        // resume path.
        if (mp?.isPlaying == true) mp?.pause()
        playerState = PlayState.PAUSE

        mVisualizer?.enabled = false

        listener?.onPlayStateChange(playerState, posotion)
    }

    /**
     * 上一首
     */
    fun previous() {
        if (posotion > 0) {
            posotion--
            playerState = PlayState.IDLE
            startPlayer()
            Log.e(TAG, "startPlayer: 3??")
        }
    }


    /**
     * 下一首
     */
    fun next() {
        // At the last index this still increments to musicList.size; startPlayer then clamps it
        // and loads that last track again.
        if (posotion < musicList.size) {
            posotion++
            playerState = PlayState.IDLE
            startPlayer()
            Log.e(TAG, "startPlayer: 4??")
        }
    }

    /**
     * progress is in milliseconds, matching onProgress and onDurationResult.
     */
    fun setSeek(progress: Int) {
        mp?.seekTo(progress)
    }

    fun getState(): PlayState {
        return playerState
    }

    fun getPosition(): Int {
        return posotion
    }

    companion object {
        /**
         * The constructor is private, so this lazily created instance is the only one.
         */
        val INSTANCE: PlayerUtil by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { PlayerUtil() }
    }


}
