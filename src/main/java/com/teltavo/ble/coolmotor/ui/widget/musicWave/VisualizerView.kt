/*
 * Keeps only the most recent FFT frame and, on each draw, hands it with the view's full bounds to
 * the renderers in the order they were added; nothing is drawn before the first frame arrives.
 */
package com.teltavo.ble.coolmotor.ui.widget.musicWave

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

/**
 * Shows the latest FFT frame through each added renderer.
 */
class VisualizerView : View {

    private var mFftBytes: ByteArray? = null

    private val mRect = Rect()

    private val mRenderers = ArrayList<Renderer>()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    fun addRenderer(renderer: Renderer) {
        mRenderers.add(renderer)
    }

    /**
     * Keeps the frame and redraws; called on the main thread.
     */
    fun updateVisualizerFFT(bytes: ByteArray) {
        // The array is kept, not copied, so later writes to it by the caller appear in the next
        // draw.
        mFftBytes = bytes
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val fft = mFftBytes ?: return
        // Reset on each draw, reusing one Rect, so size changes are picked up.
        mRect.set(0, 0, width, height)
        for (renderer in mRenderers) {
            renderer.onRender(canvas, fft, mRect)
        }
    }
}
