/*
 * Checks that settings stored on one run are read back on the next. The first test runs one
 * MultiDeviceActivity that ticks the found light, goes through the group dialog, and connects the
 * light from the settings popup. It destroys that activity and launches a second one, whose
 * settings rows must list the group and the device. The second test turns the strobe switch on,
 * finishes the control screen, and expects a freshly built one to show the switch checked.
 */
package com.teltavo.ble.coolmotor

import android.content.Intent
import android.view.View
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.teltavo.ble.coolmotor.ui.ControlActivity
import com.teltavo.ble.coolmotor.ui.MultiDeviceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Stored settings: what one screen saves, the next start of the app reads back. */
class StoreTest : AppTest() {
    private val light = Light("00:00:00:00:00:01", "CM-LightBar").apply { acceptGatt() }

    /** Opens the settings popup from the start screen and gives its rows. */
    private fun settings(home: MultiDeviceActivity): RecyclerView {
        tap(home.findViewById(R.id.imgSet))
        // The popup read is the latest one the app showed, which the tap just opened.
        return shadowOf(app).latestPopupWindow.contentView.findViewById(R.id.rvContent)
    }

    @Test
    fun groupAndDeviceSavedAreListedAfterARestart() {
        light.showToLeScanner()
        val first = launch<MultiDeviceActivity>()
        idle(100)
        val home = first.get()
        home.findViewById<RecyclerView>(R.id.rvDevList).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.imgDevCheck).performClick()
        tap(home.findViewById(R.id.btnMultiSelect))
        // The dialog is left with btnCancel, yet GROUP_1 is expected after the restart.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel))
        // Settings: search, then tap the found light, which connects and saves it.
        val rows = settings(home)
        tap(rows.findViewHolderForAdapterPosition(0)!!.itemView)
        tap(rows.findViewHolderForAdapterPosition(1)!!.itemView)
        idle(100)
        // Takes the first activity through its full teardown before the second launch, as a
        // restart would.
        first.pause().stop().destroy()

        val again = launch<MultiDeviceActivity>().get()
        // subList(1, 5) skips row 0, the row tapped to search, and any rows after the saved
        // device.
        assertEquals(listOf("Groups", "GROUP_1", "Saved devices", "CM-LightBar"), texts(settings(again)).subList(1, 5))
    }

    @Test
    fun strobeSwitchIsRestoredOnTheNextControlScreen() {
        val control = openControl(light)
        tap(control.findViewById<Switch>(R.id.swStrobes))
        control.finish()
        // The new screen gets a plain Intent with no extras, so the switch state can only come
        // from storage.
        val again = Robolectric.buildActivity(ControlActivity::class.java, Intent(app, ControlActivity::class.java)).setup().get()
        idle(100)
        assertTrue(again.findViewById<Switch>(R.id.swStrobes).isChecked)
    }
}
