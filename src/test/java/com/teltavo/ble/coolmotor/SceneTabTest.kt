/*
 * Robolectric tests of the scene tab: a scene settled in the middle of the wheel is sent, the
 * speed and lightness bars send F0 frames and save into the stored scene, pinning and reset
 * reorder the stored list, and the S and M buttons switch lists. A separate test checks the speed
 * conversion on CtrlInfoBean. Wheel rows are looked up by scene index plus the two blank rows.
 */
package com.teltavo.ble.coolmotor

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.teltavo.ble.coolmotor.entity.CtrlInfoBean
import com.teltavo.ble.coolmotor.ui.widget.tablayout.ChenTabLayout
import com.teltavo.ble.coolmotor.util.CommonUtil
import com.teltavo.ble.coolmotor.util.speed
import org.junit.Assert.assertEquals
import org.junit.Test

/** Scene tab: the wheel of scenes, select, pin, reset, S/M lists, lightness and speed bars. */
class SceneTabTest : AppTest() {
    private val light = Light("00:00:00:00:00:01", "CM-LightBar").apply { acceptGatt() }

    @Test
    fun sceneSettledInTheMiddleIsSentAndPinningIsSaved() {
        val control = openControl(light)
        control.findViewById<ChenTabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idle(100)
        val wheel = control.findViewById<RecyclerView>(R.id.wheelList)
        // Two blank rows come before the first scene.
        fun row(index: Int) = wheel.findViewHolderForAdapterPosition(index + 2)!!.itemView
        fun name(index: Int) = row(index).findViewById<TextView>(R.id.tvName).text.toString()
        // The second hex character picks F1, F2 and F3 frames and drops F0 frames.
        fun scenes() = light.frames.filter { it[1] in "123" }
        assertEquals("1.Rainbow", name(0))
        light.frames.clear()
        // Tapping a row scrolls that scene to the middle. After 1000 ms its colour and scene
        // frames have been sent.
        tap(row(2))
        idle(1000)
        assertEquals(listOf("F20000FF00FFFF000000000000000000000000EF", "F10300010032FFFF0200000027"), scenes())
        light.frames.clear()
        // Rainbow has seven colours, so an F3 frame comes first, then F2, then F1.
        tap(row(0))
        idle(1000)
        assertEquals(listOf(
            "F3FFFFFFF0", "F2FF0000FFFF0000FF0000FFFF0000FFFF00FFE9", "F10100010032FFFF070000002A"
        ), scenes())

        // Speed 30 gives transitionTime 100 - 30 = 70, which is also written into scene 1's stored
        // entry.
        release(control.findViewById(R.id.sbSpeed), 30)
        assertEquals("F0010046FFFF0136", light.frames.last())
        release(control.findViewById(R.id.sbLightness), 100)
        assertEquals("F001004664FF019B", light.frames.last())
        assertEquals(70, CommonUtil.getModelList(0).first { it.model == 1 }.transitionTime)

        // Pinning Ocean moves it to the top of both the wheel and the stored list, and reset
        // restores order 1 to 6.
        tap(row(2).findViewById(R.id.imgCheck))
        assertEquals("3.Ocean", name(0))
        assertEquals(listOf(3, 1, 2, 4, 5, 6), CommonUtil.getModelList(0).map { it.model })
        tap(control.findViewById(R.id.btn_reset))
        assertEquals("1.Rainbow", name(0))
        assertEquals(listOf(1, 2, 3, 4, 5, 6), CommonUtil.getModelList(0).map { it.model })

        // The light is an M light, so the S button is hidden; its list holds the scenes from 127.
        assertEquals(View.INVISIBLE, control.findViewById<View>(R.id.imgS).visibility)
        tap(control.findViewById(R.id.imgS))
        assertEquals(listOf("1.Chase", "2.Meteor", "3.Flash"), (0..2).map { name(it) })
        // A finger on M brings the M list back.
        val m = control.findViewById<View>(R.id.imgM)
        idle(1100)
        // Raw down and up events go to imgM, not performClick.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            m.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        }
        idle(100)
        assertEquals("1.Rainbow", name(0))
    }

    @Test
    fun speedIsTheTransitionTimeFrom100AndNeverZero() {
        val bean = CtrlInfoBean()
        // speed(s) stores 100 - s, and speed() returns 100 - transitionTime.
        bean.speed(30)
        assertEquals(70, bean.transitionTime)
        assertEquals(30, bean.speed())
        // Speed 100 would give 0, which is raised to 1, so reading the speed back gives 99.
        bean.speed(100)
        assertEquals(1, bean.transitionTime)
        assertEquals(99, bean.speed())
    }
}
