/*
 * Drives the SPPManager singleton through Robolectric's Bluetooth shadows for a classic light. The
 * tests cover connecting through bonding, a written frame, incoming bytes and the drop, a refused
 * bond, search, destroy and the battery check. Each callback becomes one line in heard: first the
 * call's name, then its arguments. Each test checks the order of events by comparing those
 * strings. Listener interfaces nested in SPPManager are looked up by name and played by proxies,
 * and the methods that take them are found by name and invoked by reflection.
 */
package com.teltavo.ble.coolmotor

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.widget.TextView
import com.teltavo.ble.coolmotor.bluetooth.SPPManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy
import kotlin.concurrent.thread

/** SPP transport calls: SPPManager's public calls on the Bluetooth shadows. */
class SppTest : AppTest() {
    /**
     * JUnit makes a new SppTest for each test method, so each test starts with its own Light and
     * an empty heard list.
     */
    private val light = Light("00:00:00:00:00:02", "CM-RockLight", BluetoothDevice.DEVICE_TYPE_CLASSIC).apply { acceptSpp() }
    private val mac = light.mac
    /**
     * A getter, so each use reads light.socket anew rather than once at construction.
     */
    private val socket get() = light.socket

    /** What SPPManager told the test: its connect callback and its (protected) listeners. */
    private val heard = mutableListOf<String>()

    /**
     * Adds under heard's own lock, so notes from callback threads and the feeder thread do not
     * race.
     */
    private fun note(call: String) { synchronized(heard) { heard.add(call) } }

    private val callback = object : SPPManager.IConnectCallback {
        override fun onConnectSuccess(mac: String) = note("success $mac")
        override fun onConnectFailure(mac: String) = note("failure $mac")
    }

    /** One of SPPManager's protected listener interfaces, played by a proxy that notes each call. */
    private fun listener(name: String): Any {
        // Nested classes have binary names joined by a dollar sign, for example
        // SPPManager$ISppNotifyListener.
        val type = Class.forName("${SPPManager::class.java.name}\$$name")
        // Each argument is added after a space, with byte arrays as two-digit uppercase hex, so
        // bytes 0x12, 0x34 after the mac give "onNotifyResponse <mac> 1234".
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            note(method.name + args.joinToString("") { " " + if (it is ByteArray) it.joinToString("") { b -> "%02X".format(b) } else it })
        }
    }

    /** A public call of SPPManager whose parameter is one of those listeners. */
    private fun call(method: String, vararg args: Any) =
        SPPManager::class.java.methods.first { it.name == method }.invoke(SPPManager.getInstance(), *args)

    /**
     * Until the bond-state broadcast says bonded, connect answers nothing; the light then receives
     * one frame and sends two bytes back.
     */
    @Test
    fun unbondedLightBondsConnectsTalksAndDrops() {
        shadowOf(light.device).setBondState(BluetoothDevice.BOND_NONE)
        val spp = SPPManager.getInstance()
        spp.connect(mac, callback)
        idle(100)
        assertTrue(heard.isEmpty())
        // The OS bonds the light.
        shadowOf(light.device).setBondState(BluetoothDevice.BOND_BONDED)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, light.device))
        waitFor { heard.isNotEmpty() }
        assertEquals(listOf("success $mac"), heard)
        // The listeners are added only after success, so the later notes land at index 1 and 2 of
        // heard.
        assertEquals(true, call("addNotify", mac, listener("ISppNotifyListener")))
        assertEquals(true, call("addConnectState", mac, listener("ISPPConnectStateListener")))

        // 0xF0 needs toByte() because Kotlin byte literals stop at 0x7F; the light records the
        // frame as hex "F001".
        waitFor { spp.writeData(mac, byteArrayOf(0xF0.toByte(), 0x01)) }
        waitFor { light.frames.isNotEmpty() }
        assertEquals(listOf("F001"), light.frames)

        // The light sends two bytes and goes away: its thread ends, so the read after them fails.
        val feeder = shadowOf(socket).inputStreamFeeder
        thread { feeder.write(byteArrayOf(0x12, 0x34)) }.join()
        // Three notes: the connect success, the notify and the state change.
        waitFor { heard.size == 3 }
        assertEquals("onNotifyResponse $mac 1234", heard[1])
        assertEquals("onConnectChange $mac 0", heard[2])
        assertFalse(socket.isConnected)
    }

    /**
     * The broadcast arrives while the shadow still says BOND_NONE, so connect reports failure and
     * never success.
     */
    @Test
    fun refusedBondingIsAFailure() {
        shadowOf(light.device).setBondState(BluetoothDevice.BOND_NONE)
        SPPManager.getInstance().connect(mac, callback)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, light.device))
        idle(100)
        assertEquals(listOf("failure $mac"), heard)
    }

    @Test
    fun searchReportsOnceDestroyClosesBatteryCheckToasts() {
        val spp = SPPManager.getInstance()
        call("search", listener("ISearchCallback"))
        light.showToDiscovery()
        light.showToDiscovery()
        idle(100)
        // The light is shown twice but heard holds one onSearch line, so the repeat is not
        // reported.
        assertEquals(listOf("onSearch $mac CM-RockLight -60"), heard)
        idle(25_000)
        assertEquals("onSearchStopped false", heard.last())

        spp.connect(mac, callback)
        // Third note after onSearch and onSearchStopped.
        waitFor { heard.size == 3 }
        assertEquals("success $mac", heard[2])
        assertTrue(socket.isConnected)
        spp.destroy()
        assertFalse(socket.isConnected)
        // After destroy the closed socket makes writeData give false.
        assertFalse(spp.writeData(mac, byteArrayOf(1)))

        // No device is connected as far as the adapter knows.
        spp.getBluetoothDeviceBattery()
        idle()
        // The toast's text is read from its standard message TextView.
        val toast = ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message)
        assertEquals("No Connected Bluetooth Devices Found", toast.text)
    }
}
