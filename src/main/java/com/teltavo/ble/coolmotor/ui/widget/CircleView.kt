package com.teltavo.ble.coolmotor.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import kotlin.math.min

/**
 * Round colour swatch. setBackgroundColor sets the fill colour of the circle instead of a square
 * background. While selected, the fill shrinks and a ring in the same colour is drawn around it,
 * with a gap of the background between them.
 */
class CircleView : View {

    private var mColor = Color.WHITE

    private val mFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val mRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    override fun setBackgroundColor(color: Int) {
        mColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(width, height) / 2f
        mFillPaint.color = mColor
        if (isSelected) {
            // Ring at the outer edge, a gap, then the swatch at 65% of the radius.
            val ringWidth = radius / 8
            mRingPaint.strokeWidth = ringWidth
            mRingPaint.color = mColor
            canvas.drawCircle(cx, cy, radius - ringWidth / 2, mRingPaint)
            canvas.drawCircle(cx, cy, radius * 0.65f, mFillPaint)
        } else {
            canvas.drawCircle(cx, cy, radius, mFillPaint)
        }
    }
}
