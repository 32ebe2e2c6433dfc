/*
 * Checks how groups of lights are made, refused, renamed, deleted and opened from the home screen,
 * reading the results back from CommonUtil's stored group list. The lights are shown to the LE
 * scanner or saved straight into the device list. Then the tests tick rows, press the multi-select
 * button and work the settings popup and its dialogs. Rows are fetched through helpers that idle
 * first, because the lists bind their rows on the main looper. Opening a group is checked through
 * the started intent alone, so these lights never need to accept a connection.
 */
package com.teltavo.ble.coolmotor

import android.app.AlertDialog
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.teltavo.ble.coolmotor.entity.DeviceBean
import com.teltavo.ble.coolmotor.entity.GroupBean
import com.teltavo.ble.coolmotor.ui.ControlActivity
import com.teltavo.ble.coolmotor.ui.MultiDeviceActivity
import com.teltavo.ble.coolmotor.ui.dlg.InputNameDialog
import com.teltavo.ble.coolmotor.util.CommonUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Group devices, group list. */
class GroupTest : AppTest() {
    /**
     * No acceptGatt: these lights are only listed and grouped.
     */
    private val one = Light("00:00:00:00:00:01", "CM-LightBar 1")
    private val two = Light("00:00:00:00:00:02", "CM-LightBar 2")

    /**
     * Each group as its name and its sorted MACs, so the order the rows were ticked does not
     * change the comparison.
     */
    private fun groups() = CommonUtil.getGroupList().map { g -> g.name to g.deviceList!!.map { it.mac }.sorted() }

    /** ToastUtils shows its text in a custom toast view. */
    private fun toasted(text: String) = ShadowToast.showedCustomToast(text, android.R.id.message)

    /**
     * findViewHolderForAdapterPosition gives null for a row not yet laid out, and the !! would
     * then fail; the idle lets the list bind first.
     */
    private fun row(list: RecyclerView, i: Int): View {
        idle(50)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * The same lookup on the list inside a dialog.
     */
    private fun row(dialog: Dialog, i: Int) = row(dialog.findViewById<RecyclerView>(R.id.rvDevList), i)

    /** The settings popup's row showing [text]. */
    private fun popupRow(text: String): View {
        idle(50)
        // The latest popup is the settings menu opened from imgSet.
        val list = shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.rvContent)
        // findViewsWithText also matches text that only contains the wanted words, so rows are
        // kept only on an exact match; first throws when no laid-out row has it.
        return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
            .first { row -> ArrayList<View>().also { row.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
                .any { (it as? TextView)?.text.toString() == text } }
    }

    @Test
    fun multiSelectSavesTheTickedDevicesAsAGroup() {
        one.showToLeScanner()
        two.showToLeScanner()
        val home = launch<MultiDeviceActivity>().get()
        // Pressed with nothing ticked, the button saves no group.
        tap(home.findViewById(R.id.btnMultiSelect))
        assertEquals(emptyList<Any>(), groups())
        val list = home.findViewById<RecyclerView>(R.id.rvDevList)
        for (i in 0..1) row(list, i).findViewById<View>(R.id.imgDevCheck).performClick()
        tap(home.findViewById(R.id.btnMultiSelect))
        assertEquals(listOf("GROUP_1" to listOf(one.mac, two.mac)), groups())
    }

    @Test
    fun settingsAddGroupNeedsATickAndRefusesARepeat() {
        // Saved straight into the device list, so the add dialog lists both lights without any
        // scan.
        CommonUtil.saveDeviceList(listOf(one, two).map { l -> DeviceBean().apply { mac = l.mac; name = l.device.name } })
        val home = launch<MultiDeviceActivity>().get()
        tap(home.findViewById(R.id.imgSet))
        tap(popupRow(app.getString(R.string.set_group)))
        val add = ShadowDialog.getLatestDialog()
        // Confirming with nothing ticked shows a toast and stores nothing.
        tap(add.findViewById(R.id.btnConfirm))
        assertTrue(toasted(app.getString(R.string.bluetooth_group_least_two)))
        assertEquals(emptyList<Any>(), groups())
        row(add, 0).performClick()
        row(add, 1).performClick()
        tap(add.findViewById(R.id.btnConfirm))
        // On success the dialog closes by itself.
        assertFalse(add.isShowing)
        assertEquals(listOf("GROUP_1" to listOf(one.mac, two.mac)), groups())
        // popupRow throws if the row is missing, so this checks the new group now shows in the
        // popup.
        popupRow("GROUP_1")

        // The same two lights ticked again are refused as a group that exists, and the count stays
        // 1.
        tap(popupRow(app.getString(R.string.set_group)))
        val again = ShadowDialog.getLatestDialog()
        row(again, 0).performClick()
        row(again, 1).performClick()
        tap(again.findViewById(R.id.btnConfirm))
        assertTrue(toasted(app.getString(R.string.bluetooth_group_already_exists)))
        assertEquals(1, groups().size)
    }

    @Test
    fun groupListRenamesDeletesAndOpensThePickedGroup() {
        one.showToLeScanner()
        two.showToLeScanner()
        val home = launch<MultiDeviceActivity>().get()
        val list = home.findViewById<RecyclerView>(R.id.rvDevList)
        row(list, 0).findViewById<View>(R.id.imgDevCheck).performClick()
        // Two rounds of ticking and pressing leave two stored groups, and the second press opens
        // the group list dialog.
        tap(home.findViewById(R.id.btnMultiSelect))
        row(list, 0).findViewById<View>(R.id.imgDevCheck).performClick()
        row(list, 1).findViewById<View>(R.id.imgDevCheck).performClick()
        tap(home.findViewById(R.id.btnMultiSelect))
        // The group at index 1 is the one renamed and opened below; its MACs are kept in stored
        // order for the intent check.
        val picked = CommonUtil.getGroupList()[1].deviceList!!.map { it.mac }
        val dlg = ShadowDialog.getLatestDialog()

        // A long press opens the rename dialog for that row.
        row(dlg, 1).performLongClick()
        val input = ShadowDialog.getLatestDialog()
        input.findViewById<EditText>(R.id.edtName).setText("")
        // An empty name is refused with a toast and the dialog stays open.
        tap(input.findViewById(R.id.btnSure))
        assertTrue(toasted(app.getString(R.string.inputName)))
        assertTrue(input.isShowing)
        input.findViewById<EditText>(R.id.edtName).setText("Porch")
        tap(input.findViewById(R.id.btnSure))
        assertEquals(listOf("GROUP_2", "Porch"), CommonUtil.getGroupList().map { it.name })

        // The delete icon asks through an AlertDialog; its positive button confirms.
        row(dlg, 0).findViewById<View>(R.id.imgDel).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the main looper run what the confirm posted.
        idle()
        assertEquals(listOf("Porch"), CommonUtil.getGroupList().map { it.name })

        // After the delete, Porch is the only group, at row 0; a plain tap picks it.
        row(dlg, 0).performClick()
        // Picking or deleting a row opens no rename; only the long press did.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is InputNameDialog })
        tap(dlg.findViewById(R.id.btnConfirm))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ControlActivity::class.java.name, intent.component!!.className)
        // The picked group travels to ControlActivity as the serializable extra "group".
        val group = intent.getSerializableExtra("group") as GroupBean
        assertEquals("Porch", group.name)
        // Compared without sorting, so the devices keep their stored order.
        assertEquals(picked, group.deviceList!!.map { it.mac })
    }
}
