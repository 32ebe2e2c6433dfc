/*
 * Lists the Bluetooth devices that a repeating scan finds, lets the user tick several of them, and
 * saves the ticked set as a new group before showing the group picker. initLayoutAfter binds the
 * adapter to mDevList, wires the tick toggle and the three toolbar buttons, then opens Bluetooth
 * and starts the first scan. Each scan result is inserted at the top of mDevList unless its MAC is
 * already listed, and each time a scan stops another is started until the screen is destroyed.
 * onDestroy stops the scan and tears down the Bluetooth controller before the base class runs its
 * own teardown.
 */
package com.teltavo.ble.coolmotor.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ClickUtils
import com.inuker.bluetooth.library.search.SearchResult
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.base.BaseActivity
import com.teltavo.ble.coolmotor.base.BaseApplication
import com.teltavo.ble.coolmotor.bluetooth.ControlUtil
import com.teltavo.ble.coolmotor.entity.DeviceBean
import com.teltavo.ble.coolmotor.entity.GroupBean
import com.teltavo.ble.coolmotor.mvp.i.IEmtpy
import com.teltavo.ble.coolmotor.mvp.p.EmptyPresenter
import com.teltavo.ble.coolmotor.ui.adapter.MultDevAdapter
import com.teltavo.ble.coolmotor.ui.dlg.DlgGroupList
import com.teltavo.ble.coolmotor.ui.pop.PopSetting
import com.teltavo.ble.coolmotor.util.CommonUtil

class MultiDeviceActivity : BaseActivity<IEmtpy, EmptyPresenter>(), IEmtpy {

    private var mPopSetting: PopSetting? = null
    private val mAdapter: MultDevAdapter = MultDevAdapter()
    private val mDevList: MutableList<DeviceBean> = mutableListOf()

    override fun setLayoutId(): Int {
        return R.layout.activity_multi_device
    }

    override fun initPresenter(): EmptyPresenter {
        return EmptyPresenter()
    }

    override fun initLayoutAfter(savedInstanceState: Bundle?) {

        findViewById<RecyclerView>(R.id.rvDevList).adapter = mAdapter
        // The scan callback adds to mDevList and only calls notify, so the adapter must be showing
        // this same list instance.
        mAdapter.setNewInstance(mDevList)
        mAdapter.addChildClickViewIds(R.id.imgDevCheck)
        mAdapter.setOnItemChildClickListener { _, view, position ->
            val item = mAdapter.getItem(position)
            if (view.id == R.id.imgDevCheck) {
                // The tick lives on the DeviceBean itself, so it survives row rebinding and is the
                // flag that btnMultiSelect later filters on.
                item.check = !item.check
                mAdapter.notifyItemChanged(position)
            }
        }
        // Debouncing covers all three buttons together, so quick repeated taps do not, for
        // example, create two groups from one selection.
        ClickUtils.applyGlobalDebouncing(
            arrayOf<View>(
                findViewById<ImageView>(R.id.imgHome),
                findViewById<ImageView>(R.id.btnMultiSelect),
                findViewById<ImageView>(R.id.imgSet)
            ), View.OnClickListener {
                when (it.id) {
                    R.id.imgHome -> {
                        finish()
                    }

                    R.id.btnMultiSelect -> {
                        val selList = mAdapter.data.filter {
                            it.check
                        }
                        // With nothing ticked no group is saved, but the picker still opens on the
                        // groups saved earlier. With two devices ticked, one GroupBean is saved,
                        // named GROUP_ plus the next index, keyed by the current time, holding
                        // both beans.
                        if (selList.isNotEmpty()) {
                            val bean = GroupBean().apply {
                                name = "GROUP_${CommonUtil.getGroupIndex()}"
                                setKey("group_${System.currentTimeMillis()}")
                                setDeviceList(selList.toMutableList())
                            }
                            CommonUtil.addGroup(bean)
                        }
                        showGroupList()
                    }

                    R.id.imgSet -> {
                        showSettingPop()
                    }
                }
            })

        ControlUtil.getInstance().openBle()
        scan()
    }

    private fun showGroupList() {
        val list = CommonUtil.getGroupList()
        // Preselects the first saved group, or nothing when no group exists yet.
        val selItem: GroupBean? = if (list.size > 0) {
            list.first()
        } else {
            null
        }
        DlgGroupList(this)
            .showDialog()
            .setData(list)
            .setSelItem(selItem)
            .onConfirmBack {
                val intent = Intent(this, ControlActivity::class.java)
                // A null choice still opens ControlActivity, just without a "group" extra.
                if (it != null) {
                    intent.putExtra("group", it)
                }
                ActivityUtils.startActivity(intent)
            }
    }

    private fun scan() {
        ControlUtil.getInstance().scanDevice(
            BaseApplication.bluetoothModeType,
            object : ControlUtil.ISearchCallBack {
                override fun onSearchDevResult(device: SearchResult) {
                    val bean: DeviceBean = DeviceBean()
                    bean.mac = device.address
                    bean.name = device.name
                    bean.model = device.device.type
                    // Repeated scans report the same devices again, so results are matched on MAC
                    // and duplicates dropped. New devices go to index 0, so the newest appears
                    // first.
                    if (mDevList.firstOrNull { it.mac == bean.mac } == null) {
                        mDevList.add(0, bean)
                        mAdapter.notifyDataSetChanged()
                    }
                }

                override fun onSearchStopped(isCancel: Boolean) {
                    val tvHint = findViewById<TextView>(R.id.tvHint)
                    tvHint.text = getString(R.string.hint_scanning_stop)
                    // Keep scanning for as long as the screen is alive
                    if (!isDestroyed) {
                        scan()
                    } else {
                        Log.e("TAG", "onSearchStopped: 这次不重复扫描了！")
                    }
                }

                override fun onSearchStart() {
                    val tvHint = findViewById<TextView>(R.id.tvHint)
                    tvHint.text = getString(R.string.hint_scanning)
                }
            })
    }

    private fun showSettingPop() {
        // The popup is built once on first use and then reused on every later tap.
        if (mPopSetting == null) {
            mPopSetting = PopSetting(this@MultiDeviceActivity)
        }
        mPopSetting?.let {
            it.showAtLocation(
                findViewById<ImageView>(R.id.imgSet),
                Gravity.RIGHT,
                0,
                0
            )
        }
    }

    override fun onDestroy() {
        // The scan is stopped before the controller is destroyed, and both happen before the base
        // class teardown.
        ControlUtil.getInstance().stopScan()
        ControlUtil.getInstance().destroy()
        super.onDestroy()
    }

}
