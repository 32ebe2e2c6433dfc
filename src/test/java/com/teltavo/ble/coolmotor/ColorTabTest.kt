/*
 * Drives the colour tab of the control screen opened for one GATT light, checking the hex frames
 * the light records and what CommonUtil stores. The first two tests go through openControl, then
 * tap views, drag bars with release and touch the colour disk with pick, so every frame passes
 * through the real screen and connection. The last test builds the disk widgets directly on the
 * home screen's context, measures and draws them, with no light involved. Presets and the
 * lightness value are read back after the tab or its view is rebuilt, to show they are kept.
 */
package com.teltavo.ble.coolmotor

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.View.MeasureSpec
import com.teltavo.ble.coolmotor.ui.MultiDeviceActivity
import com.teltavo.ble.coolmotor.ui.widget.ColorDiskPoint
import com.teltavo.ble.coolmotor.ui.widget.ColorDiskView
import com.teltavo.ble.coolmotor.ui.widget.ChenSeekBar
import com.teltavo.ble.coolmotor.ui.widget.tablayout.ChenTabLayout
import com.teltavo.ble.coolmotor.util.CommonUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Colour tab: disk, presets, standard colours, white, lightness and strobes; presets and record persist. */
class ColorTabTest : AppTest() {
    /**
     * acceptGatt runs as the light is made, so openControl connects and every written frame lands
     * in frames.
     */
    private val light = Light("00:00:00:00:00:01", "CM-LightBar").apply { acceptGatt() }
    /**
     * The frame that follows each colour frame in the first test; one value, so every pair is
     * compared against the same text.
     */
    private val f1 = "F10D00010001FF0001FFFFFFFD"

    @Test
    fun colourTabSendsWhatIsPickedAndKeepsPresetsAndRecord() {
        val control = openControl(light)
        // Drops the frames sent while connecting and checking, so the list holds only what the
        // taps below send.
        light.frames.clear()
        tap(control.findViewById(R.id.viewStand3))
        tap(control.findViewById(R.id.viewLight))
        tap(control.findViewById(R.id.viewPreset2))
        val zeros = "00".repeat(15)
        // Each of the three taps gives two frames: an F2 frame of three colour bytes, fifteen zero
        // bytes and a last byte, then f1.
        assertEquals(listOf("F2FF0000${zeros}F1", f1, "F2FFFFFF${zeros}EF", f1, "F200FF00${zeros}F1", f1), light.frames)

        // The selected preset takes the colour picked on the disk's red side.
        pick(control.findViewById(R.id.img_disk), 230f, 121f)
        // The test fixes only the range of the colour under the touch, so the exact value is read
        // back from the background of view_color.
        val picked = (control.findViewById<View>(R.id.view_color).background as ColorDrawable).color
        assertTrue(Color.red(picked) > 0xF0 && Color.green(picked) < 0x10 && Color.blue(picked) < 0x10)
        // The second-last frame starts with F2 and the colour as six hex digits, with alpha masked
        // off; for example 0xFFFE0102 gives "F2FE0102".
        assertEquals("F2%06X".format(picked and 0xFFFFFF), light.frames.takeLast(2)[0].take(8))
        assertEquals(f1, light.frames.last())
        // viewPreset2 was tapped above and is still selected, so slot 1 of the stored presets
        // takes the pick.
        assertEquals(picked, CommonUtil.getPresetColors()[1])

        release(control.findViewById(R.id.sbLightness), 100)
        assertEquals("F001000164000157", light.frames.last())
        // Counts frames so the next drag can show that moving the strobe bar while the switch is
        // off sends nothing.
        val sent = light.frames.size
        release(control.findViewById(R.id.sbStrobes), 40)
        assertEquals(sent, light.frames.size)
        // With the switch on, each strobe change sends a new F0 frame at once, and switching off
        // sends the frame from before strobes again.
        tap(control.findViewById(R.id.swStrobes))
        assertEquals("F001003C64000192", light.frames.last())
        release(control.findViewById(R.id.sbStrobes), 70)
        assertEquals("F001001E64000174", light.frames.last())
        tap(control.findViewById(R.id.swStrobes))
        assertEquals("F001000164000157", light.frames.last())

        // Leaving the colour tab and coming back must keep the lightness bar at 100, the value
        // released above.
        val tabs = control.findViewById<ChenTabLayout>(R.id.tabLayout)
        tabs.getTabAt(1)!!.select()
        idle(100)
        tabs.getTabAt(0)!!.select()
        idle(100)
        assertEquals(100, control.findViewById<ChenSeekBar>(R.id.sbLightness).getProgress())
    }

    @Test
    fun onlyASelectedPresetTakesThePick() {
        val control = openControl(light)
        val disk = control.findViewById<View>(R.id.img_disk)
        tap(control.findViewById(R.id.viewPreset1))
        // A second tap on the same preset unselects it, so the pick below changes no slot and slot
        // 0 stays red.
        tap(control.findViewById(R.id.viewPreset1))
        pick(disk, 10f, 120f)
        tap(control.findViewById(R.id.viewPreset3))
        // Tapping a standard colour also leaves no preset selected, so the second pick keeps slot
        // 2 blue.
        tap(control.findViewById(R.id.viewStand2))
        pick(disk, 10f, 120f)
        assertEquals(listOf(Color.RED, Color.GREEN, Color.BLUE), CommonUtil.getPresetColors().take(3))

        // Back on a new view, the second slot still takes the pick and six colours are kept.
        recreateView(control.supportFragmentManager.findFragmentByTag("0")!!)
        // Looked up again, because the fragment's view was replaced and the old views are gone.
        tap(control.findViewById(R.id.viewPreset2))
        pick(control.findViewById(R.id.img_disk), 10f, 120f)
        val picked = (control.findViewById<View>(R.id.view_color).background as ColorDrawable).color
        assertEquals(listOf(Color.RED, picked, Color.BLUE), CommonUtil.getPresetColors().take(3))
        assertEquals(6, CommonUtil.getPresetColors().size)
    }

    @Test
    fun diskIsSquareAtTheSmallerSizeAndItsPointerSitsOnTheRing() {
        val home = launch<MultiDeviceActivity>().get()
        val disk = ColorDiskView(home)
        // Width exactly 300, height at most 500: the disk takes the smaller side, 300, for both.
        disk.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST))
        assertEquals(300 to 300, disk.measuredWidth to disk.measuredHeight)

        val point = ColorDiskPoint(home)
        point.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY))
        point.layout(0, 0, 200, 200)
        // The view is 200 px square, so its centre is at (100, 100) and the point given lies 50 px
        // right of it.
        point.setPointer(Color.RED, 150.0, 100.0)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        point.draw(Canvas(bitmap))
        // Right of the centre, on the ring 95 px out.
        assertEquals(Color.RED, bitmap.getPixel(194, 100))
        // Nothing is drawn at the point passed in; the colour sits on the ring in that point's
        // direction from the centre.
        assertEquals(0, bitmap.getPixel(150, 100))
    }

    /**
     * A down, move and up at one spot with event time 0, then idle so the main looper runs what
     * the touch posted.
     */
    private fun pick(disk: View, x: Float, y: Float) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            disk.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        idle()
    }
}
