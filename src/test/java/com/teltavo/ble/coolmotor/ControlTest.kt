/*
 * Checks what follows when the control screen connects to a light: the saved F0 frame, the FF
 * challenge round and its retries, the power switch, an SPP light over RFCOMM and reconnecting
 * after a drop. Light.answer chooses whether each challenge is answered right, wrong or not at
 * all, and the tests count FF frames after moving the shared clock with idle. The connected state
 * is read from ControlUtil.instance, which resetApp clears before each test.
 */
package com.teltavo.ble.coolmotor

import android.bluetooth.BluetoothDevice
import android.view.View
import android.widget.ImageView
import com.teltavo.ble.coolmotor.bluetooth.ControlUtil
import com.teltavo.ble.coolmotor.ui.ControlActivity
import com.teltavo.ble.coolmotor.util.CommonUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Connect a control, device check, power switch, reconnect. */
class ControlTest : AppTest() {
    /**
     * Accepting GATT makes the connection succeed; answer stays true unless a test changes it
     * first.
     */
    private val light = Light("00:00:00:00:00:01", "CM-LightBar").apply { acceptGatt() }

    @Test
    fun groupOpensControlWhichConnectsAndSendsSavedF0() {
        openControl(light)
        assertEquals(app.getString(R.string.connect_success), ShadowToast.getTextOfLatestToast())
        // resetApp set mOnOff to 1 and cleared stored settings, so the first F0 frame is the same
        // one the switch sends when turned back on.
        assertEquals("F0010001FFFF00F0", light.framesStarting("F0").first())
        assertTrue(ControlUtil.instance.hasConnectedControl())
    }

    @Test
    fun rightReplyEndsTheCheckAndWrongOnesDisconnectAfterThree() {
        openControl(light)
        // Ten seconds is more than three of the 3-second retry gaps, so a single FF frame shows
        // the right reply stopped the retries.
        idle(10_000)
        assertEquals(1, light.framesStarting("FF").size)
        val challenge = light.framesStarting("FF").first()
        // Twenty hex digits are ten bytes, the length Light.heard answers.
        assertEquals(20, challenge.length)
        val bytes = challenge.chunked(2).map { it.toInt(16).toByte() }
        // The last byte is the low byte of the sum of the nine before it: toByte wraps, so bytes
        // summing to 0x1A3 must end in A3.
        assertEquals(bytes.dropLast(1).sum().toByte(), bytes.last())
        assertTrue(ControlUtil.instance.hasConnectedControl())
    }

    @Test
    fun wrongRepliesRetryThenDisconnect() {
        light.answer = false
        openControl(light)
        idle(10_000)
        // Each wrong reply brings a new challenge; after the third the control is dropped.
        assertEquals(3, light.framesStarting("FF").size)
        assertFalse(ControlUtil.instance.hasConnectedControl())
    }

    @Test
    fun missingRepliesRetryEveryThreeSecondsThenDisconnect() {
        // null: the light records challenges but never sends a reply.
        light.answer = null
        openControl(light)
        // The first challenge goes out during openControl's own idle.
        assertEquals(1, light.framesStarting("FF").size)
        idle(3_000)
        assertEquals(2, light.framesStarting("FF").size)
        idle(3_000)
        assertEquals(3, light.framesStarting("FF").size)
        // After three unanswered challenges the control is still connected; only the next 3-second
        // wait with no reply ends it.
        assertTrue(ControlUtil.instance.hasConnectedControl())
        idle(3_000)
        assertFalse(ControlUtil.instance.hasConnectedControl())
    }

    @Test
    fun powerSwitchTogglesSendsAndSaves() {
        val control = openControl(light)
        val switch = control.findViewById<ImageView>(R.id.imgSwitch)
        tap(switch)
        // mOnOff is static on ControlActivity, so it is read straight from the class.
        assertEquals(0, ControlActivity.mOnOff)
        assertEquals("F0000001FFFF00EF", light.frames.last())
        assertEquals(app.getString(R.string.lights_off), ShadowToast.getTextOfLatestToast())
        // createdFromResId names the mipmap the switch image came from: ic_switch when off,
        // ic_switch_on when on.
        assertEquals(R.mipmap.ic_switch, shadowOf(switch.drawable).createdFromResId)
        // The switch state is also stored for the connected control through CommonUtil.
        assertFalse(CommonUtil.getOnOff(ControlUtil.instance.getControl()!!))
        tap(switch)
        assertEquals("F0010001FFFF00F0", light.frames.last())
        assertEquals(R.mipmap.ic_switch_on, shadowOf(switch.drawable).createdFromResId)
    }

    @Test
    fun sppLightConnectsThroughRfcomm() {
        // A classic device that is bonded: it is found through discovery broadcasts, not the LE
        // scanner.
        val spp = Light("00:00:00:00:00:02", "CM-RockLight", BluetoothDevice.DEVICE_TYPE_CLASSIC).apply { acceptSpp() }
        val home = launch<com.teltavo.ble.coolmotor.ui.MultiDeviceActivity>().get()
        idle(10_100)
        spp.showToDiscovery()
        idle(100)
        val list = home.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvDevList)
        // Position 0, since this light is the only one listed.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imgDevCheck).performClick()
        tap(home.findViewById(R.id.btnMultiSelect))
        tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm))
        // The controller is kept, not just the activity, so the screen can be destroyed at the
        // end.
        val control = next<ControlActivity>()
        // The RFCOMM connection and its writes run on the app's own threads, so idle alone is not
        // enough and waitFor polls.
        waitFor { spp.framesStarting("F0").isNotEmpty() }
        assertEquals("F0010001FFFF00F0", spp.framesStarting("F0").first())
        // showedToast looks at every toast shown, not only the latest.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.connect_success)))
        assertFalse(ShadowToast.showedToast(app.getString(R.string.connect_failure)))
        // The SPP light is checked like a BLE one and answers over RFCOMM.
        waitFor { spp.framesStarting("FF").isNotEmpty() }
        // The answer comes back through the app's reading thread: wait until it has been checked.
        val crc = ControlUtil::class.java.getDeclaredField("mCrcInfo").apply { isAccessible = true }.get(ControlUtil.instance)
        // crcDeviceBean on the app's mCrcInfo is read by reflection; it becomes null once the
        // reply has been checked.
        val checking = crc.javaClass.getDeclaredField("crcDeviceBean").apply { isAccessible = true }
        waitFor { checking.get(crc) == null }
        // Another ten seconds with no new FF frame shows the reply was accepted.
        idle(10_000)
        assertEquals(1, spp.framesStarting("FF").size)
        assertTrue(ControlUtil.instance.hasConnectedControl())
        // Leaving the control closes the socket.
        control.destroy()
        // socket gives the same per-device socket the app opened, so its state shows the app
        // closed it.
        assertFalse(spp.socket.isConnected)
    }

    @Test
    fun droppedLightIsReconnected() {
        openControl(light)
        // The disconnection goes through the BluetoothGatt the light stored when the app
        // connected.
        light.dropGatt()
        idle(100)
        // A second BluetoothGatt on the device means the app called connect again after the drop.
        assertEquals(2, shadowOf(light.device).bluetoothGatts.size)
        assertTrue(ControlUtil.instance.hasConnectedControl())
    }
}
