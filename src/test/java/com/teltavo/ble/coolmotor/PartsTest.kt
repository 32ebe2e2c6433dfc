/*
 * Robolectric tests place widgets and dialogs made for other screens onto a launched
 * MultiDeviceActivity, then check what they show and what they report to their listeners. touch
 * sends one synthetic MotionEvent straight to a view, which the colour wheel and batch seek bar
 * tests use as a finger. The popup and dialog tests go through the components' own show calls and
 * read their text with texts.
 */
package com.teltavo.ble.coolmotor

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.teltavo.ble.batch.test.BatchProductBean
import com.teltavo.ble.batch.test.BatchSeekBar
import com.teltavo.ble.batch.test.PopProduct
import com.teltavo.ble.coolmotor.ui.MultiDeviceActivity
import com.teltavo.ble.coolmotor.ui.dialogs.ComfirmDialog
import com.teltavo.ble.coolmotor.ui.widget.ColorSelectionView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Parts made for other screens, each placed on the app's start screen. */
class PartsTest : AppTest() {

    /**
     * MotionEvent.obtain takes downTime 0, eventTime 0, the action, x, y and metaState 0. Because
     * the event is dispatched straight to the view, no ACTION_DOWN comes first unless the caller
     * sends one.
     */
    private fun touch(view: View, action: Int, x: Int, y: Int) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.toFloat(), y.toFloat(), 0))

    @Test
    fun confirmDialogShowsItsLayoutAtTheChosenEdge() {
        val dialog = ComfirmDialog(launch<MultiDeviceActivity>().get())
        // showBottom shows the dialog with bottom gravity, and idle lets it attach before its
        // window is inspected.
        dialog.showBottom()
        idle()
        assertTrue(dialog.isShowing)
        assertEquals(Gravity.BOTTOM, dialog.window!!.attributes.gravity)
        assertEquals(listOf("Notice", "Confirm"), texts(dialog.window!!.decorView))
    }

    @Test
    fun pickedProductReachesTheListenerAndClosesThePopup() {
        val home = launch<MultiDeviceActivity>().get()
        val pop = PopProduct(home)
        var picked: BatchProductBean? = null
        pop.setListener(object : PopProduct.PopProductListener {
            override fun onSelect(product: BatchProductBean) { picked = product }
        })
        pop.showAtLocation(home.window.decorView, Gravity.BOTTOM, 0, 0)
        idle()
        val list = pop.contentView.findViewById<RecyclerView>(R.id.rvProduct)
        // RecyclerView only holds view holders for laid-out rows, so it scrolls to row 12 and
        // idles before the lookup, which would otherwise return null.
        list.scrollToPosition(12)
        idle()
        val row = list.findViewHolderForAdapterPosition(12)!!.itemView
        // Adapter position 12 is numbered 13 on screen, so the numbers shown start from 1.
        assertEquals(listOf("13", "车底灯  C1,C2", "Rock Light-C1、Rock Light-C2"), texts(row))
        row.performClick()
        // The listener receives the tapped row's bean, and the pick also dismisses the popup.
        assertEquals("C1,C2", picked!!.productName)
        assertFalse(pop.isShowing)
    }

    @Test
    fun colourWheelReportsTheTouchedColour() {
        val home = launch<MultiDeviceActivity>().get()
        val picker = ColorSelectionView(home)
        home.addContentView(picker, ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        idle()
        val touched = mutableListOf<Int>()
        // Only touches with the up flag set are recorded.
        picker.setCallback { color, up -> if (up) touched.add(color) }
        val wheel = picker.findViewById<View>(R.id.img_color)
        val middle = wheel.height / 2
        touch(wheel, MotionEvent.ACTION_UP, 5, 5) // outside the circle
        touch(wheel, MotionEvent.ACTION_UP, wheel.width - 10, middle + 2) // the sweep starts red
        touch(wheel, MotionEvent.ACTION_UP, 10, middle) // half way round: green
        // The corner touch falls outside the circle and reports nothing, so only the two touches
        // inside it count.
        assertEquals(2, touched.size)
        assertTrue(Color.red(touched[0]) > 200 && Color.green(touched[0]) < 50 && Color.blue(touched[0]) < 50)
        assertTrue(Color.green(touched[1]) > 200 && Color.red(touched[1]) < 50 && Color.blue(touched[1]) < 50)
        // The swatch behind select_color takes the colour of the latest touch, here the green one.
        assertEquals(touched[1], (picker.findViewById<View>(R.id.select_color).background as ColorDrawable).color)

        // Shown at half the image's size, the wheel's red side still reads red.
        val small = ColorSelectionView(home)
        // Laid out at half size, the image is scaled, so touch points must be mapped to the
        // image's own pixels. The right edge at half width should still land on red.
        home.addContentView(small, ViewGroup.LayoutParams(wheel.width / 2, wheel.height / 2))
        idle()
        small.setCallback { color, up -> if (up) touched.add(color) }
        val half = small.findViewById<View>(R.id.img_color)
        touch(half, MotionEvent.ACTION_UP, half.width - 5, half.height / 2 + 1)
        assertTrue(Color.red(touched[2]) > 200 && Color.green(touched[2]) < 50 && Color.blue(touched[2]) < 50)
    }

    @Test
    fun batchSeekBarShowsItsTextsAndReportsProgressPlusMinOnRelease() {
        val home = launch<MultiDeviceActivity>().get()
        // With sbMin 10 and sbMax 50, the inner SeekBar's max is 50 - 10 = 40.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.leftTxt, "Dim").addAttribute(R.attr.rightTxt, "Bright")
            .addAttribute(R.attr.sbShowText, "Lightness")
            .addAttribute(R.attr.sbMin, "10").addAttribute(R.attr.sbMax, "50").build()
        val bar = BatchSeekBar(home, attrs)
        home.addContentView(bar, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        idle()
        val reports = mutableListOf<String>()
        bar.setListener(object : BatchSeekBar.SeekBarListener {
            override fun onProgress(progress: Int, isEnd: Boolean) { reports.add("$progress $isEnd") }
        })
        assertEquals(listOf("Lightness", "Dim", "Bright"), texts(bar))
        val seek = bar.findViewById<SeekBar>(R.id.seekBar)
        assertEquals(40, seek.max)
        // Down at the left end and up at the right end move progress to 40. The release reports 40
        // + 10 = 50 with isEnd true.
        touch(seek, MotionEvent.ACTION_DOWN, 0, seek.height / 2)
        touch(seek, MotionEvent.ACTION_UP, seek.width, seek.height / 2)
        assertEquals("50 true", reports.last())
    }
}
