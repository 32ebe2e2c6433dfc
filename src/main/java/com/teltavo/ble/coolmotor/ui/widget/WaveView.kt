package com.teltavo.ble.coolmotor.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator

import kotlin.math.min

/**
 * Expanding rings. While running, a ring is started every duration / RING_COUNT ms; each grows
 * from a quarter of the view's half size to the half size over duration ms and fades out.
 */
class WaveView : View {

    /**
     * 一个圆环从出现到消失的时间，单位毫秒
     */
    var duration: Long = 2000

    var style: Paint.Style
        get() = mPaint.style
        set(value) {
            mPaint.style = value
        }

    var color: Int = Color.RED

    var interpolator: Interpolator = LinearInterpolator()

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Start times of the rings still on screen, oldest first.
     */
    private val mRingStartTimes = ArrayList<Long>()

    private var mIsRunning = false

    private val mCreateRing = object : Runnable {
        override fun run() {
            if (!mIsRunning) return
            mRingStartTimes.add(SystemClock.uptimeMillis())
            invalidate()
            postDelayed(this, duration / RING_COUNT)
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    fun start() {
        if (mIsRunning) return
        mIsRunning = true
        mCreateRing.run()
    }

    /**
     * No new rings are started; the ones on screen finish growing and fade out.
     */
    fun stop() {
        mIsRunning = false
        removeCallbacks(mCreateRing)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val now = SystemClock.uptimeMillis()
        val maxRadius = min(width, height) / 2f
        val minRadius = maxRadius / 4
        val iterator = mRingStartTimes.iterator()
        while (iterator.hasNext()) {
            val fraction = (now - iterator.next()).toFloat() / duration
            if (fraction >= 1f) {
                iterator.remove()
                continue
            }
            val progress = interpolator.getInterpolation(fraction)
            mPaint.color = color
            // The ring fades from the colour's own alpha to transparent.
            mPaint.alpha = (Color.alpha(color) * (1 - progress)).toInt()
            canvas.drawCircle(width / 2f, height / 2f, minRadius + (maxRadius - minRadius) * progress, mPaint)
        }
        if (mRingStartTimes.isNotEmpty()) {
            postInvalidateDelayed(FRAME_DELAY)
        }
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    companion object {
        private const val RING_COUNT = 8
        private const val FRAME_DELAY = 16L
    }
}
