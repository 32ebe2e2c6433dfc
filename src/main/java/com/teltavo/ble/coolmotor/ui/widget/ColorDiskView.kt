/*
 * A square color picker that reads the color under a touch from a snapshot of the disk image.
 * Touches on the disk are clamped to a circle and mapped onto that snapshot bitmap. The pixel
 * found there tints the swatch, moves the pointer view and is reported to the listener. The disk
 * center, radius and snapshot are computed once, on the first touch, and then reused. So the disk
 * must already be laid out before it is first touched. Listener calls are throttled while
 * dragging, but the final lift is always reported when it lands on a pixel.
 */
package com.teltavo.ble.coolmotor.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView

import com.teltavo.ble.coolmotor.R

private val ColorDiskView.img_disk get() = findViewById<ImageView>(R.id.img_disk)
private val ColorDiskView.rl_layout get() = findViewById<RelativeLayout>(R.id.rl_layout)
private val ColorDiskView.view_color get() = findViewById<View>(R.id.view_color)
private val ColorDiskView.viewPointer get() = findViewById<ColorDiskPoint>(R.id.viewPointer)
private val ColorDiskView.img_point get() = findViewById<ImageView>(R.id.img_point)

class ColorDiskView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr) {

    private var diskCenterX: Double? = null//中间点x
    private var diskCenterY: Double? = null//中间点y
    private var maxRadius: Double? = null//外圈点范围
    private var minRadius: Double? = null//内圈点范围

    private var focusWidth: Int = 0
    private var focusHeight: Int = 0

    private var listener: ChooseCallback? = null
    private var params: LayoutParams? = null//焦点布局
    private var bgBitmap: Bitmap? = null
    // Time of the last listener call in milliseconds, used to throttle drag updates to roughly one
    // every 60 ms.
    private var lastTime=0L

    fun interface ChooseCallback {
        fun onColorChoose(color: Int, isEnd: Boolean)
    }

    fun setListener(callback: ChooseCallback) {
        this.listener = callback
    }

    init {
        View.inflate(context, R.layout.view_color_disk, this)
        img_disk.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Every action, including down, move and cancel, is forwarded, and only ACTION_UP
                // counts as the end. Returning true consumes the gesture, so move events keep
                // arriving.
                sendPoint(event.x.toDouble(), event.y.toDouble(), event.action == MotionEvent.ACTION_UP)
                return true
            }

        })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec with the smaller size, compared without its mode bits.
        val size = if (MeasureSpec.getSize(widthMeasureSpec) <= MeasureSpec.getSize(heightMeasureSpec)) widthMeasureSpec else heightMeasureSpec
        // Passing one spec for both dimensions keeps the view square; for example, a 1080x1500
        // offer measures as 1080x1080.
        super.onMeasure(size, size)
    }


    /**
     * 根据坐标点获取颜色
     */
    fun sendPoint(touchX: Double, touchY: Double, isEnd: Boolean) {
        var x = touchX
        var y = touchY
        // This runs only on the first touch, so a later size change is not picked up by these
        // cached values.
        if (diskCenterY == null || diskCenterX == null) {
            diskCenterX = img_disk.width / 2.0
            diskCenterY = img_disk.height / 2.0
            minRadius = 0.0
            // The integer product and division run before the halving: a width of 1000 gives
            // 1000*790/800 = 987, so maxRadius = 493.5.
            maxRadius = img_disk.width * 790 / 800 / 2.0
            bgBitmap = getBitmap(img_disk)
        }
        val distance = Math.sqrt(Math.pow(x - diskCenterX!!, 2.0) + Math.pow(y - diskCenterY!!, 2.0))
        // A touch outside the circle is pulled back along the same ray onto it; with center
        // (400,400), radius 395 and a touch at (1200,400), distance is 800 and x becomes 795.
        if (distance > maxRadius!!) {
            x = (x - diskCenterX!!) * maxRadius!! / distance + diskCenterX!!
            y = (y - diskCenterY!!) * maxRadius!! / distance + diskCenterY!!
        }
        if (bgBitmap == null) return
        val newWidth = bgBitmap!!.width
        if (bgBitmap == null) return
        val newHeight = bgBitmap!!.height
        // The snapshot's size can differ from the on-screen layout, so coordinates are scaled by
        // the ratio of bitmap size to rl_layout size.
        val finalX = newWidth * x / rl_layout.width
        val finalY = newHeight * y / rl_layout.height
        // This tests the unclamped distance, so with minRadius 0 only an exact center hit is
        // skipped. The size checks keep getPixel inside the bitmap.
        if ((distance > minRadius!!) && finalX < newWidth
            && finalY < newHeight
        ) {
            val color: Int = bgBitmap!!.getPixel(finalX.toInt(), finalY.toInt())
            // 根据坐标点获取该点的像素颜色
            view_color.setBackgroundColor(color)
            if(isEnd ||  System.currentTimeMillis()-lastTime>60) {
                listener?.onColorChoose(color, isEnd)
                lastTime= System.currentTimeMillis()
            }
            viewPointer.setPointer(color, x, y)
        }
        // The focus marker follows the clamped point even when no color was read.
        setFocusPosition(x.toInt(), y.toInt())
    }


    /**
     * 设置触摸点
     */
    private fun setFocusPosition(x: Int, y: Int) {
        // The margins object and marker size are captured once, so the marker must be laid out by
        // the first call.
        if (params == null) {
            params = img_point.layoutParams as LayoutParams

            focusWidth = img_point.width
            focusHeight = img_point.height
        }
        params?.leftMargin = x - (focusWidth / 2)
        params?.topMargin = y - (focusHeight / 2)
        img_point.layoutParams = params
        img_point.visibility = View.VISIBLE
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // This stops a grandparent ScrollView from taking over vertical drags on the disk.
        if (parent.parent is ScrollView) {
            parent.parent.requestDisallowInterceptTouchEvent(true)
        }
        return super.dispatchTouchEvent(event)
    }

    fun getBitmap(v: View): Bitmap {
        v.isDrawingCacheEnabled = true
        // Remeasuring with UNSPECIFIED and laying out at the origin gives the snapshot the view's
        // natural size, which is why callers rescale coordinates.
        v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
        v.buildDrawingCache(true)
        val bmp: Bitmap = Bitmap.createBitmap(v.drawingCache)
        v.setDrawingCacheEnabled(false)
        return bmp
    }
}
