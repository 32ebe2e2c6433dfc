/*
 * Wraps an Android SeekBar with left and right labels, a title and optional step buttons, so that
 * a value from min to max can be picked and reported. The inner SeekBar runs from 0 to max minus
 * min, and each value passed to the SeekBarListener has min added back. Attributes are read in
 * initAttr and the change listener is attached in initAfter. After that, the setters change the
 * range and the step.
 */
package com.teltavo.ble.batch.test

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.blankj.utilcode.util.ClickUtils
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.base.BaseRelativeLayout
import com.teltavo.ble.coolmotor.util.CommonUtil

class BatchSeekBar : BaseRelativeLayout {

    /**
     * Amount each arrow-button press moves the bar; it starts at 1 and is changed through setStep.
     */
    private var mStep = 1

    private var mListener: SeekBarListener? = null

    /**
     * mMin and mMax keep the logical range, while the SeekBar stores only their difference, so
     * both are kept in order to rebuild its max when either one changes.
     */
    private var mMin = 0
    private var mMax = 100

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
    }


    @SuppressLint("CustomViewStyleable")
    override fun initAttr(attrs: AttributeSet) {
        super.initAttr(attrs)
        // All attributes are read into locals before recycle, because the typed array must not be
        // used after that; missing strings fall back to "0", "100" and a blank title.
        val array =
            context.obtainStyledAttributes(attrs, R.styleable.ChenSeekBar)
        val leftTxt = array.getString(R.styleable.ChenSeekBar_leftTxt) ?: "0"
        val rightTxt = array.getString(R.styleable.ChenSeekBar_rightTxt) ?: "100"
        val showText = array.getString(R.styleable.ChenSeekBar_sbShowText) ?: " "
        mMax = array.getInt(R.styleable.ChenSeekBar_sbMax, 100)
        mMin = array.getInt(R.styleable.ChenSeekBar_sbMin, 0)
        val openDebounce = array.getBoolean(R.styleable.ChenSeekBar_sbDebounce, false)
        array.recycle()
        findViewById<TextView>(R.id.tvLeft).text = leftTxt
        findViewById<TextView>(R.id.tvRight).text = rightTxt
        // For example, sbMin 10 and sbMax 50 give a bar from 0 to 40, and bar position 15 is
        // reported as 25.
        findViewById<SeekBar>(R.id.seekBar).max = mMax - mMin
        findViewById<TextView>(R.id.tvName).text = showText
        // The arrow images get a click handler only when sbDebounce is true, and that handler
        // ignores repeated clicks in quick succession.
        if (openDebounce) {
            ClickUtils.applyGlobalDebouncing(
                arrayOf<View>(
                    findViewById<ImageView>(R.id.imgLeft),
                    findViewById<ImageView>(R.id.imgRight)
                )
            ) {
                when (it.id) {
                    R.id.imgLeft -> {
                        var value: Int = findViewById<SeekBar>(R.id.seekBar).progress - mStep
                        // Clamps at bar position 0, which stands for mMin; with step 5 and
                        // progress 3 the bar goes to 0.
                        if (value < 0) {
                            value = 0
                        }
                        findViewById<SeekBar>(R.id.seekBar).progress = value
                    }
                    R.id.imgRight -> {
                        var value: Int = findViewById<SeekBar>(R.id.seekBar).progress + mStep
                        // Clamps at the bar's own max, which is mMax minus mMin rather than mMax.
                        if (value > findViewById<SeekBar>(R.id.seekBar)
                                .max
                        ) {
                            value = findViewById<SeekBar>(R.id.seekBar)
                                .max
                        }
                        // Setting progress triggers onProgressChanged, so button presses reach the
                        // listener through the throttled path with isEnd false.
                        findViewById<SeekBar>(R.id.seekBar).progress = value
                    }
                }
            }
        }
    }

    fun setStep(step: Int) {
        mStep = step
    }


    override fun initAfter() {
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // Time of the last forwarded change, held inside this listener object to throttle
            // updates.
            private var lastTime = 0L
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // A change is forwarded only when more than CommonUtil.INTERVAL_TIME_PICK_COLOR
                // milliseconds have passed since the last one; changes inside that window are
                // dropped, not queued.
                if (System.currentTimeMillis() - lastTime > CommonUtil.INTERVAL_TIME_PICK_COLOR) {
                    lastTime = System.currentTimeMillis()
                    mListener?.onProgress(
                        findViewById<SeekBar>(R.id.seekBar).progress + mMin,
                        false
                    )
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // When a drag ends, the final position is reported without throttling and with isEnd
            // true, so the listener still gets the last value if the throttle dropped it; a null
            // SeekBar counts as 0, which is mMin.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                mListener?.onProgress(
                    (seekBar?.progress ?: 0) + mMin, true
                )
            }

        })
    }

    override fun getLayoutId(): Int {
        return R.layout.view_seekbar_batch_text
    }

    /**
     * Receives the logical value (bar progress plus mMin) and whether it comes from the end of a
     * drag.
     */
    interface SeekBarListener {
        fun onProgress(progress: Int, isEnd: Boolean)
    }


    fun setListener(listener: SeekBarListener) {
        this.mListener = listener

    }

    fun setProgress(progress: Int) {
        // The value is applied to the bar as given, without the mMin offset.
        findViewById<SeekBar>(R.id.seekBar).progress = progress

    }


    fun setMax(max: Int) {
        mMax = max
        // Uses the stored mMin, and setMin likewise uses the stored mMax, so the bar length stays
        // mMax minus mMin whichever setter is called last.
        findViewById<SeekBar>(R.id.seekBar).max = max - mMin

    }

    fun setMin(min: Int) {
        mMin = min
        findViewById<SeekBar>(R.id.seekBar).max = mMax - mMin
    }


}
