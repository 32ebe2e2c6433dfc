/*
 * Robolectric tests of the settings popup opened from the set button: search, device and group
 * rows with delete and rename, guide, version and contact rows, and the command log opened by a
 * long press. popupRows only sees children the RecyclerView has laid out, so the h800dp qualifier
 * gives the screen room for every row. rows matches rows by a text prefix, and row takes the first
 * match. When nothing matches, row throws, so a bare call to row works as an assertion that the
 * row exists.
 */
package com.teltavo.ble.coolmotor

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.teltavo.ble.coolmotor.bluetooth.ControlUtil
import com.teltavo.ble.coolmotor.entity.DeviceBean
import com.teltavo.ble.coolmotor.entity.GroupBean
import com.teltavo.ble.coolmotor.ui.MultiDeviceActivity
import com.teltavo.ble.coolmotor.ui.dialogs.QRCDialog
import com.teltavo.ble.coolmotor.util.CommonUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Settings popup, command log. A phone tall enough for the popup's rows. */
@Config(qualifiers = "h800dp")
class SettingsTest : AppTest() {
    private val light = Light("00:00:00:00:00:01", "CM-LightBar 1").apply { acceptGatt() }

    /** The rows of the popup last shown, laid out. */
    private fun popupRows(id: Int): List<View> {
        // Idling lets the popup lay out its rows before they are read.
        idle(50)
        val list = shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(id)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The settings popup's rows whose text starts with [text]. */
    private fun rows(text: String) = popupRows(R.id.rvContent).filter { row ->
        ArrayList<View>().also { row.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
            .any { (it as? TextView)?.text.toString().startsWith(text) }
    }

    private fun row(text: String) = rows(text).first()

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * The text before " (" is the row's label without the counts, which change as lights are
     * found.
     */
    private val allDevices get() = app.getString(R.string.all_devices_count).substringBefore(" (")

    @Test
    fun settingsRowsSearchShowGuideVersionAndContact() {
        val home = launch<MultiDeviceActivity>().get()
        tap(home.findViewById(R.id.imgSet))
        light.showToLeScanner()
        // The all-devices row starts a search, after which the found light and the count row for
        // one device appear.
        tap(row(allDevices))
        row(light.device.name)
        row(app.getString(R.string.all_devices_count, 1, 0))

        tap(row(app.getString(R.string.set_guide)))
        assertEquals(GuideActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        tap(row(app.getString(R.string.set_version)))
        assertTrue(ShadowToast.showedToast("1.0.7"))
        tap(row(app.getString(R.string.set_contact)))
        assertTrue(ShadowDialog.getLatestDialog() is QRCDialog && ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun tappingAFoundDeviceConnectsAndSavesItAndASavedDeviceIsDeleted() {
        val second = Light("00:00:00:00:00:02", "CM-LightBar 2").apply { acceptGatt() }
        val control = openControl(light)
        second.showToLeScanner()
        tap(control.findViewById(R.id.imgSet))
        tap(row(allDevices))
        // Tapping a found device connects to it, makes it the last control and the only saved
        // device. The second light then receives frames starting FF.
        tap(row("CM-LightBar 2"))
        idle(100)
        assertEquals(second.mac, ControlUtil.instance.getControl()!!.key)
        assertTrue(ControlUtil.instance.hasConnectedControl())
        assertEquals(second.mac, CommonUtil.getLastControl()!!.key)
        assertEquals(listOf(second.mac), CommonUtil.getDeviceList().map { it.mac })
        assertTrue(second.framesStarting("FF").isNotEmpty())

        // Deleting the connected device removes it from the saved list and clears the last
        // control.
        row("CM-LightBar 2").findViewById<View>(R.id.imgDel).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(emptyList<String>(), CommonUtil.getDeviceList())
        assertNull(CommonUtil.getLastControl())
    }

    @Test
    fun deletedRowsStayDeletedWhenTheListIsSavedOrRebuilt() {
        val second = Light("00:00:00:00:00:02", "CM-LightBar 2").apply { acceptGatt() }
        // Two devices and two groups are saved before launch, so the popup lists them.
        CommonUtil.saveDeviceList(listOf(light, second).map { l -> DeviceBean().apply { mac = l.mac; name = l.device.name } })
        CommonUtil.saveGroupList(listOf("Porch", "Yard").map { GroupBean().apply { setName(it); setKey(it) } })
        val home = launch<MultiDeviceActivity>().get()
        tap(home.findViewById(R.id.imgSet))
        row("Porch").findViewById<View>(R.id.imgDel).performClick()
        confirm()
        // A long press opens the rename dialog. After Porch is deleted and Yard renamed, only
        // Garden is stored.
        row("Yard").performLongClick()
        val input = ShadowDialog.getLatestDialog()
        input.findViewById<EditText>(R.id.edtName).setText("Garden")
        tap(input.findViewById(R.id.btnSure))
        assertEquals(listOf("Garden"), CommonUtil.getGroupList().map { it.name })

        row("CM-LightBar 1").findViewById<View>(R.id.imgDel).performClick()
        confirm()
        // Connecting to the other device rebuilds the list, and the deleted row must not come
        // back.
        tap(row("CM-LightBar 2"))
        idle(100)
        assertTrue(ControlUtil.instance.hasConnectedControl())
        assertEquals(emptyList<View>(), rows("CM-LightBar 1"))
    }

    @Test
    fun longPressOnSetLogsSentFramesNewestFirstRefreshesAndClears() {
        val control = openControl(light)
        // A long press on the set button opens the log, newest first, so it equals the light's
        // frames reversed.
        control.findViewById<View>(R.id.imgSet).performLongClick()
        fun shown() = popupRows(R.id.rvLog).map { (it as TextView).text.toString() }
        assertEquals(light.frames.reversed(), shown())

        idle(1100) // past the click debouncing, before the timer's next tick
        // A frame sent after the log opened appears once refresh is pressed.
        ControlUtil.instance.sendCtl(CommonUtil.getCtlBean(), 0)
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.btnRefresh).performClick()
        assertEquals(light.frames.reversed(), shown())

        // Switching the lights sends frames that the log shows after 500 ms, without pressing
        // refresh.
        tap(control.findViewById(R.id.imgSwitch))
        idle(500)
        assertEquals(light.frames.reversed(), shown())

        // Clearing the log leaves the list empty.
        tap(shadowOf(app).latestPopupWindow.contentView.findViewById(R.id.btnClear))
        assertEquals(emptyList<String>(), shown())
    }
}
