/*
 * Draws a colored marker dot on a ring around the view's center, plus an arc that starts at the
 * dot and fades to transparent over 120 degrees clockwise. onMeasure records the center and the
 * ring radius. setPointer projects a touch point onto that ring, stores the color and the angle,
 * then invalidates. draw renders the arc first and the dot second, so the dot sits on top.
 * setPointer reads the values that onMeasure sets, so it should run after measurement.
 */
package com.teltavo.ble.coolmotor.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View

import com.teltavo.ble.coolmotor.R

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.sqrt

class ColorDiskPoint : View {
    private var mArcPath: Path? = null
    private var mTouchX: Double = 0.0
    private var mTouchY: Double = 0.0

    /**
     * Radius of the marker dot in pixels; onMeasure also subtracts half of it from the ring
     * radius.
     */
    private var mCircleWidth = 18.0f
    private var mCirclePaint = Paint()
    /**
     * Canvas angle in degrees, measured clockwise from 3 o'clock; setPointer replaces it with the
     * marker's angle.
     */
    private var mStartAngle = 225.0f //起始角
    private var mArcSweepAngle = 120.0f //渐变成的圆环范围
    private var mColor = Color.RED

    private var mCenterX: Float = 0f
    private var mCenterY: Float = 0f
    private var mDistance: Float = 0f
    private var mCx: Float = 0f
    private var mCy: Float = 0f

    /**
     * 内圈宽度
     */
    private var mArcWidthStart = 8.0f


    /**
     * Stroke paint for the arc; drawArc rebuilds its shader on every call from the current color
     * and angle.
     */
    private var mArcPaint = Paint()

    /**
     * All three constructors repeat the same setup, so a change to the paints or sizes must be
     * made in each one.
     */
    constructor(context: Context) : super(context) {
        mCircleWidth = context.resources.getDimensionPixelOffset(R.dimen.px_10).toFloat()
        mArcWidthStart = context.resources.getDimensionPixelOffset(R.dimen.px_6).toFloat()
        mArcPath = Path()
        mArcPaint.color = Color.YELLOW
        mArcPaint.style = Paint.Style.STROKE
        mArcPaint.strokeWidth = mArcWidthStart
        mArcPaint.isAntiAlias = true
        mArcPaint.isFilterBitmap = true
        mCirclePaint.style = Paint.Style.FILL
        mCirclePaint.isAntiAlias = true
    }


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mCircleWidth = context.resources.getDimensionPixelOffset(R.dimen.px_10).toFloat()
        mArcWidthStart = context.resources.getDimensionPixelOffset(R.dimen.px_6).toFloat()
        mArcPath = Path()
        mArcPaint.color = Color.YELLOW
        mArcPaint.style = Paint.Style.STROKE
        mArcPaint.strokeWidth = mArcWidthStart
        mArcPaint.isAntiAlias = true
        mArcPaint.isFilterBitmap = true
        mCirclePaint.style = Paint.Style.FILL
        mCirclePaint.isAntiAlias = true
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        mCircleWidth = context.resources.getDimensionPixelOffset(R.dimen.px_10).toFloat()
        mArcWidthStart = context.resources.getDimensionPixelOffset(R.dimen.px_6).toFloat()
        mArcPath = Path()
        mArcPaint.color = Color.YELLOW
        mArcPaint.style = Paint.Style.STROKE
        mArcPaint.strokeWidth = mArcWidthStart
        mArcPaint.isAntiAlias = true
        mArcPaint.isFilterBitmap = true
        mCirclePaint.style = Paint.Style.FILL
        mCirclePaint.isAntiAlias = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Taken from this pass's measured size, in the view's own coordinates as drawArc uses;
        // width, height and position still hold the last layout's values here.
        mCenterX = (measuredWidth / 2).toFloat()
        mCenterY = (measuredHeight / 2).toFloat()
        // Ring radius for the dot's center: a width of 200 with a dot size of 10 gives 95.
        mDistance = measuredWidth / 2.0f - mCircleWidth / 2
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        if (mCx < 0 && mCy < 0) return
        drawArc(canvas)
        drawCircle(canvas)
    }

    private fun drawCircle(canvas: Canvas) {
        mCirclePaint.color = mColor
        canvas.drawCircle(mCx, mCy, mCircleWidth, mCirclePaint)
    }

    /**
     * 设置坐标
     */
    fun setPointer(color: Int, touchX: Double, touchY: Double) {
        mTouchX = touchX
        mTouchY = touchY
        mColor = color
        val distance = sqrt((touchX - mCenterX).pow(2.0) + (touchY - mCenterY).pow(
                2.0)).toFloat()
        // Scales the offset from the center to length mDistance: with center (100,100), mDistance
        // 95 and a touch at (150,100), distance is 50 and the marker lands at (195,100).
        mCx = ((touchX - mCenterX) * mDistance).toFloat() / distance + mCenterX
        mCy = ((touchY - mCenterY) * mDistance).toFloat() / distance + mCenterY

        // atan2 gets x first and y second here, so 90 minus it gives the screen angle: a touch
        // right of center gives 0, below gives 90, left gives 180 and above gives -90.
        mStartAngle = (90 - atan2((touchX - mCenterX), (touchY - mCenterY)) * 180 / PI).toFloat()

        invalidate()
    }

    private fun drawArc(canvas: Canvas) {
        canvas.save()
        mArcPath?.reset()
        // The arc radius is inset by the stroke width: a width of 200 and a stroke of 6 give
        // radius 94, so the rect spans 6..194 horizontally.
        val radius = width.div(2) - mArcWidthStart
        val left = width.div(2) - radius
        val top = height.div(2) - radius
        val right = left + 2 * radius
        val bottom = top + 2 * radius
        val rectInnerCircle = RectF(left, top, right, bottom)
        // SweepGradient turns clockwise from 3 o'clock; full color at 0 fading to transparent at
        // one third of the turn matches the 120 degree sweep.
        val shader = SweepGradient(mCenterX, mCenterY,
                intArrayOf(mColor, Color.TRANSPARENT),
                floatArrayOf(0f, mArcSweepAngle / 360))
        val matrix = Matrix()
        // A rotation of mStartAngle - 360 equals a rotation of mStartAngle, and it puts the
        // gradient's opaque start on the marker so the arc fades away from it.
        matrix.setRotate(mStartAngle - 360, mCenterX, mCenterY)
        shader.setLocalMatrix(matrix)
        mArcPaint.shader = shader
        // The path was reset above, so it holds only this frame's arc.
        mArcPath?.addArc(rectInnerCircle, mStartAngle, mArcSweepAngle)
        mArcPath?.let { path ->
            canvas.drawPath(path, mArcPaint)
            canvas.restore()
        }
    }
}
