package com.teltavo.ble.coolmotor.ui.widget.musicWave

import android.graphics.Canvas
import android.graphics.Rect

/**
 * Draws one picture of the FFT data handed to VisualizerView into the given area.
 */
abstract class Renderer {
    /**
     * @param fft Visualizer FFT bytes: real and imaginary parts in turn, two bytes per point
     * @param rect the view's area
     */
    abstract fun onRender(canvas: Canvas, fft: ByteArray, rect: Rect)
}
