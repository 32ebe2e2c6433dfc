package com.teltavo.ble.coolmotor.ui.widget.musicWave

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Draws one bar for every [divisions] FFT points, spread across the width. A bar's height follows
 * the magnitude of its point on a log scale, full height at the largest magnitude a pair of signed
 * bytes can hold. Bars grow from the bottom up, or from the top down when [top] is true.
 */
class BarGraphRenderer(private val divisions: Int,
                       private val paint: Paint,
                       private val top: Boolean) : Renderer() {

    override fun onRender(canvas: Canvas, fft: ByteArray, rect: Rect) {
        // fft[2k] and fft[2k + 1] are the real and imaginary parts of point k.
        val points = fft.size / 2
        for (point in 0 until points step divisions) {
            val real = fft[point * 2].toFloat()
            val imaginary = fft[point * 2 + 1].toFloat()
            val magnitude = sqrt(real * real + imaginary * imaginary)
            val level = (log10(1 + magnitude) / log10(1 + MAX_MAGNITUDE)).coerceAtMost(1f)
            val barHeight = rect.height() * level
            val x = rect.left + rect.width() * (point + 0.5f) / points
            if (top) {
                canvas.drawLine(x, rect.top.toFloat(), x, rect.top + barHeight, paint)
            } else {
                canvas.drawLine(x, rect.bottom.toFloat(), x, rect.bottom - barHeight, paint)
            }
        }
    }

    companion object {
        /**
         * |(-128, -128)|
         */
        private val MAX_MAGNITUDE = 128 * sqrt(2f)
    }
}
