/*
 * Dialog that lists devices with check boxes and returns the checked ones as a new group. setData
 * copies devices into mList, and initAfter gives that same list to the adapter, so either call
 * order shows the data. Tapping a check box flips the device's check flag. onConfirmBack wires the
 * confirm button to pass the checked devices to the listener, unless CommonUtil.checkSampleGroup
 * rejects them. Setup methods return the dialog so calls can be chained.
 */
package com.teltavo.ble.coolmotor.ui.dlg

import android.content.Context
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ClickUtils
import com.blankj.utilcode.util.ToastUtils
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.base.BaseDialog
import com.teltavo.ble.coolmotor.entity.DeviceBean
import com.teltavo.ble.coolmotor.ui.adapter.GroupCtlDevAdapter
import com.teltavo.ble.coolmotor.util.CommonUtil

class DlgAddGroup(context: Context) :
    BaseDialog(context) {
    private val mList = mutableListOf<DeviceBean>()
    override fun initLayout(): Int {
        return R.layout.pop_group_control
    }
    private lateinit var mAdapter: GroupCtlDevAdapter
    override fun initAfter() {
        mAdapter = GroupCtlDevAdapter()
        mView.findViewById<RecyclerView>(R.id.rvDevList).adapter = mAdapter
        mAdapter.addChildClickViewIds(R.id.cbIcon)
        mAdapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.cbIcon) {
                val data = mAdapter.data[position]
                // The flag lives on the DeviceBean itself, and mList holds the caller's objects,
                // so the change is visible outside the dialog.
                data.check = !data.check
                mAdapter.notifyDataSetChanged()
            }
        }
        ClickUtils.applyGlobalDebouncing(mView.findViewById<ImageView>(R.id.btnCancel)) { dismiss() }
        mAdapter.setNewInstance(mList)
    }

    fun setData(devList: MutableList<DeviceBean>): DlgAddGroup {
        mList.clear()
        mList.addAll(devList)
        // If setData runs before initAfter, this is skipped and initAfter later hands over the
        // filled mList.
        if (this::mAdapter.isInitialized) {
            mAdapter.setNewInstance(mList)
            mAdapter.notifyDataSetChanged()
        }
        return this
    }

    /**
     * The click handler reads mAdapter, so initAfter must have run before the confirm button is
     * pressed.
     */
    fun onConfirmBack(listener: (List<DeviceBean>) -> Unit):DlgAddGroup {
        ClickUtils.applyGlobalDebouncing(
            findViewById<ImageView>(R.id.btnConfirm)
        ) {
            // Filters the adapter's current data, which is mList, so only devices toggled in this
            // dialog or passed in already checked are included.
            val checkList = mAdapter.data.filter { it.check }
            if (checkList.size >= 1) {
                if (CommonUtil.checkSampleGroup(checkList)) {
                    ToastUtils.showShort(R.string.bluetooth_group_already_exists)
                } else {
                    listener(checkList)
                    dismiss()
                }
            } else ToastUtils.showShort(R.string.bluetooth_group_least_two)
        }
        return this
    }

    fun showDialog():DlgAddGroup {
        super.show()
        return this
    }
}
