/*
 * Robolectric tests of the start screen. Launching MultiDeviceActivity shows the scanning hint,
 * and the device list takes in lights found by the LE scanner and by classic discovery. listed
 * reads the names shown in the device RecyclerView's BaseQuickAdapter. The scan test moves
 * simulated time through the LE passes, discovery and the restart of the search.
 */
package com.teltavo.ble.coolmotor

import android.bluetooth.BluetoothDevice
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.teltavo.ble.coolmotor.base.BaseApplication
import com.teltavo.ble.coolmotor.entity.DeviceBean
import com.teltavo.ble.coolmotor.ui.MultiDeviceActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** App start, scan for lights. */
class ScanTest : AppTest() {

    private fun listed(activity: MultiDeviceActivity): List<String> {
        // The adapter's element type is erased at run time, so the cast is unchecked.
        @Suppress("UNCHECKED_CAST")
        val adapter = activity.findViewById<RecyclerView>(R.id.rvDevList).adapter as BaseQuickAdapter<DeviceBean, *>
        return adapter.data.map { it.name }
    }

    @Test
    fun startShowsDeviceListAndScans() {
        val activity = launch<MultiDeviceActivity>().get()
        assertTrue(app is BaseApplication)
        assertEquals(app.getString(R.string.hint_scanning), activity.findViewById<TextView>(R.id.tvHint).text)
    }

    @Test
    fun scanListsMatchingLightsOnceNewestFirstAndRestarts() {
        // Only the first light should be listed. The others differ from it in one way each:
        // another name, no name, an unknown device type, or rssi 0.
        Light("00:00:00:00:00:01", "CM-LightBar 1").showToLeScanner()
        Light("00:00:00:00:00:02", "Other lamp").showToLeScanner()
        Light("00:00:00:00:00:03", null).showToLeScanner()
        Light("00:00:00:00:00:04", "CM-Headlight", BluetoothDevice.DEVICE_TYPE_UNKNOWN).showToLeScanner()
        Light("00:00:00:00:00:05", "CM-WorkLight").showToLeScanner(rssi = 0)
        val activity = launch<MultiDeviceActivity>().get()
        idle(100)
        assertEquals(listOf("CM-LightBar 1"), listed(activity))

        idle(10_000) // the two LE passes; then discovery
        val classic = Light("00:00:00:00:00:06", "CM-StripLight", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        classic.showToDiscovery()
        // The same device found twice is listed once, and the classic light goes in front as the
        // newest.
        classic.showToDiscovery()
        idle(100)
        assertEquals(listOf("CM-StripLight", "CM-LightBar 1"), listed(activity))

        idle(5_000) // the search ends and starts again
        assertEquals(app.getString(R.string.hint_scanning), activity.findViewById<TextView>(R.id.tvHint).text)
        assertEquals(listOf("CM-StripLight", "CM-LightBar 1"), listed(activity))
    }
}
