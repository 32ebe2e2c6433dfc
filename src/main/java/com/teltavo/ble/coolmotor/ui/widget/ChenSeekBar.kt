/*
 * Wraps a SeekBar with a label and two image buttons, and maps an attribute range mMin..mMax onto
 * the SeekBar's zero-based range. initAttr reads the attributes and sets the SeekBar max to mMax -
 * mMin. When sbDebounce is true, it also makes the images step progress down or up by mStep.
 * initAfter attaches a change listener that adds mMin to the raw progress before calling the
 * registered SeekBarListener. Moving updates are throttled and carry isEnd false; releasing a drag
 * sends one unthrottled update with isEnd true. setMin and setMax keep the SeekBar max equal to
 * their difference.
 */
package com.teltavo.ble.coolmotor.ui.widget

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.blankj.utilcode.util.ClickUtils
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.base.BaseRelativeLayout
import com.teltavo.ble.coolmotor.util.CommonUtil

class ChenSeekBar : BaseRelativeLayout {

    /**
     * Null until setListener is called, and every callback is dropped until then.
     */
    private var mListener: SeekBarListener? = null

    /**
     * 步数
     */
    private var mStep = 1

    /**
     * Upper bound in reported units; the SeekBar itself runs from 0 to mMax - mMin.
     */
    private var mMax = 100

    private var mMin = 0

    /**
     * mStep is read on each arrow click, so a new step takes effect on the next click; it is only
     * used when sbDebounce enabled the arrows.
     */
    fun setStep(step: Int) {
        mStep = step
    }

    fun setLabelGravity(gravity: Int) {
        findViewById<TextView>(R.id.tvName).gravity = gravity
    }

    fun setRightGone(isGone: Boolean) {
        findViewById<ImageView>(R.id.imgRight).visibility = if (isGone) View.GONE else View.VISIBLE
    }

    override fun getLayoutId(): Int {
        return R.layout.view_seekbar
    }

    override fun initAfter() {
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    private var lastTime = 0L
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        // fromUser is not checked, so changes made by setProgress or the arrow
                        // buttons are reported too. A change is only reported when more than
                        // INTERVAL_TIME_PICK_COLOR ms have passed since the last report; values in
                        // between are dropped.
                        if (System.currentTimeMillis() - lastTime > CommonUtil.INTERVAL_TIME_PICK_COLOR) {
                            lastTime = System.currentTimeMillis()
                            // Adds mMin back: with sbMin 10 and sbMax 50 the SeekBar max is 40,
                            // and raw progress 15 is reported as 25.
                            mListener?.onProgress(findViewById<SeekBar>(R.id.seekBar).progress + mMin, false)
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    }

                    /**
                     * 拖动释放之后的回调
                     */
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                        // Sent on release without the throttle, so the released value reaches the
                        // listener with isEnd true; a null seekBar reports mMin.
                        mListener?.onProgress((seekBar?.progress ?: 0) + mMin, true)
                    }
                })
    }

    fun interface SeekBarListener {
        fun onProgress(progress: Int, isEnd: Boolean)
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)


    override fun initAttr(attrs: AttributeSet) {
        super.initAttr(attrs)
        val typedArray: TypedArray = this.context.obtainStyledAttributes(attrs,
                R.styleable.ChenSeekBar)
        // 左边的图
        val imgLeft = typedArray.getResourceId(R.styleable.ChenSeekBar_sbLeftImg,
                R.mipmap.seekbar_lightness)
        // 右边的图
        val imgRight = typedArray.getResourceId(R.styleable.ChenSeekBar_sbRightImg,
                R.mipmap.seekbar_strobes)
        // 左边要展示的文字
        val title = typedArray.getString(R.styleable.ChenSeekBar_sbShowText) ?: " "
        // 最大值
        mMax = typedArray.getInt(R.styleable.ChenSeekBar_sbMax, 100)
        // 最小值
        mMin = typedArray.getInt(R.styleable.ChenSeekBar_sbMin, 0)
        // 按钮可点击
        val canClick = typedArray.getBoolean(R.styleable.ChenSeekBar_sbDebounce, false)
        typedArray.recycle()

        findViewById<ImageView>(R.id.imgLeft).setImageResource(imgLeft)
        findViewById<ImageView>(R.id.imgRight).setImageResource(imgRight)

        // Both attributes are read above, so this difference uses the new values; equal min and
        // max give a SeekBar max of 0.
        findViewById<SeekBar>(R.id.seekBar).max = mMax - mMin
        findViewById<TextView>(R.id.tvName).text = title
        if (canClick) {
            ClickUtils.applyGlobalDebouncing(arrayOf(findViewById<ImageView>(R.id.imgLeft),
                    findViewById<ImageView>(R.id.imgRight)), object : View.OnClickListener {
                override fun onClick(v: View?) {
                    when (v?.id) {
                        R.id.imgLeft -> {
                            var progress = findViewById<SeekBar>(R.id.seekBar).progress - mStep
                            // Stops at the SeekBar's lower end, 0, which is reported as mMin.
                            if (progress < 0) progress = 0
                            findViewById<SeekBar>(R.id.seekBar).progress = progress
                        }
                        R.id.imgRight -> {
                            var progress = findViewById<SeekBar>(R.id.seekBar).progress + mStep
                            // Stops at the top: with max 40, step 5 and progress 38, the new
                            // progress is 40, not 43.
                            if (progress > findViewById<SeekBar>(R.id.seekBar).max) {
                                progress = findViewById<SeekBar>(R.id.seekBar).max
                            }
                            findViewById<SeekBar>(R.id.seekBar).progress = progress
                        }
                    }
                }
            })
        }
    }


    /**
     *  设置当前的 seekbar 的进度
     */
    fun setProgress(progress: Int) {
        // Takes the raw SeekBar value in 0..mMax - mMin, without subtracting mMin; any resulting
        // onProgressChanged report still adds mMin.
        findViewById<SeekBar>(R.id.seekBar).progress = progress
    }

    fun setListener(listener: SeekBarListener) {
        mListener = listener
    }

    fun getProgress(): Int {
        // Returns the raw SeekBar value without mMin, unlike the values passed to the listener.
        return findViewById<SeekBar>(R.id.seekBar).progress
    }

    /**
     * 设置最大值
     */
    fun setMax(max: Int) {
        mMax = max
        // If the new max is below the current progress, the SeekBar clamps its progress to the new
        // max.
        findViewById<SeekBar>(R.id.seekBar).max = mMax - mMin
    }

    /**
     * 设置最小值
     */
    fun setMin(min: Int) {
        mMin = min
        // The raw progress keeps its position unless it is clamped, so values reported later shift
        // by the change in mMin.
        findViewById<SeekBar>(R.id.seekBar).max = mMax - mMin
    }

    /**
     * 获取最大值
     */
    fun getMax(): Int {
        // Returns the upper bound in reported units, not the SeekBar's own max.
        return mMax
    }
}
