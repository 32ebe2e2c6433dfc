/*
 * Shows a settings popup whose list is a tree of nodes: scanned devices, saved groups, saved
 * devices, and rows for the guide, the version and contact info. initAfterViews creates the
 * adapter and the shared top-level list, fills it through initData, and wires click, child-click
 * and long-click handlers that dispatch on the node's class or type code. Tapping a device or
 * group row connects through ControlUtil, then moves a scanned device into the saved section and
 * rebuilds the adapter. Every section's child list is edited in place and then handed back to the
 * adapter with setNewInstance. One progress dialog is shared by scanning and connecting.
 */
package com.teltavo.ble.coolmotor.ui.pop

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemLongClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.inuker.bluetooth.library.search.SearchResult
import com.teltavo.ble.coolmotor.GuideActivity
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.base.BaseApplication
import com.teltavo.ble.coolmotor.base.BasePopupWindow
import com.teltavo.ble.coolmotor.bluetooth.ControlUtil
import com.teltavo.ble.coolmotor.entity.DeviceBean
import com.teltavo.ble.coolmotor.entity.GroupBean
import com.teltavo.ble.coolmotor.entity.IControl
import com.teltavo.ble.coolmotor.entity.SettingAllDevNote
import com.teltavo.ble.coolmotor.entity.SettingNote
import com.teltavo.ble.coolmotor.ui.ControlActivity
import com.teltavo.ble.coolmotor.ui.adapter.SettingAdapter
import com.teltavo.ble.coolmotor.ui.dialogs.QRCDialog
import com.teltavo.ble.coolmotor.ui.dlg.DlgAddGroup
import com.teltavo.ble.coolmotor.ui.dlg.InputNameDialog
import com.teltavo.ble.coolmotor.util.CommonUtil

class PopSetting : BasePopupWindow {

    private var mDlgAddGroup: DlgAddGroup? = null

    /**
     * Shown when a scan starts and dismissed when the scan stops or a connection completes. Its
     * dismiss listener, set in onSearchStart, stops the scan.
     */
    private var progressDlg: ProgressDialog

    /**
     * Section nodes kept as fields so their childNode lists can be changed in place by the
     * handlers below.
     */
    lateinit var mAllNote : SettingAllDevNote
    lateinit var mGroupNote : SettingNote
    lateinit var mSaveDevNote: SettingNote

    lateinit var mAdapter : SettingAdapter
    /**
     * The same list instance is passed to setNewInstance on every rebuild, so changes to the
     * section nodes show up after a rebuild.
     */
    lateinit var mList : MutableList<BaseNode>

    constructor(context: Context) : super(context) {
        progressDlg = ProgressDialog(context)
    }

    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        // Needs mAdapter, which is only assigned in initAfterViews.
        mAdapter.notifyDataSetChanged()
    }

    override fun initAfterViews() {
        mAdapter = SettingAdapter()
        mList = mutableListOf()
        getMView().findViewById<RecyclerView>(R.id.rvContent).apply {
            adapter = mAdapter
        }
        // initData must run after mList and mAdapter are created, since it fills mList and passes
        // it to the adapter.
        initData()
        // Type codes: 1 opens the add-group dialog, 3 opens the guide, 4 toasts the version, 5
        // shows the contact QR code. Any other IControl row connects.
        mAdapter.setOnItemClickListener { adapter, view, position ->
            val baseNode = mAdapter.getItem(position)
            if(baseNode is SettingAllDevNote) {
                search()
            } else if(baseNode is SettingNote && baseNode.getType() == 1) {
                showAddGroup()
            } else if(baseNode is SettingNote && baseNode.getType() == 4) {
                Toast.makeText(mContext, AppUtils.getAppVersionName(), Toast.LENGTH_LONG).show()
            } else if(baseNode is SettingNote && baseNode.getType() == 3) {
                mContext.startActivity(Intent(mContext, GuideActivity::class.java))
            } else if(baseNode is SettingNote && baseNode.getType() == 5) {
                QRCDialog(mContext).setRes_id(R.mipmap.qrc).show()
            } else if(baseNode is IControl) {
                val select = ControlUtil.getInstance().getControl()
                // Keys are compared, so tapping the row that is already the current control does
                // nothing and does not reconnect.
                if(select?.key == baseNode.key) {
                    LogUtils.e(">>>重复选中")
                    return@setOnItemClickListener
                }
                connectControl(baseNode, object : IConnectCallBack{
                    override fun onComplete(isSuccess: Boolean) {
                        // This branch runs whatever isSuccess holds.
                        if(baseNode is DeviceBean) {
                            // Remember the device if it is not saved yet and drop it from the search results
                            val targetObj = mSaveDevNote.childNode?.find { element->
                                if(element is DeviceBean) {
                                    element.getMac() == baseNode.getMac()
                                } else false
                            }
                            // Devices are matched by MAC, so a device that is already saved is not
                            // added or stored a second time.
                            if(null == targetObj) {
                                mSaveDevNote.childNode?.add(baseNode)
                                CommonUtil.addDevice(baseNode)
                            }
                            // Only the first scanned entry with the same MAC is removed from the
                            // search results.
                            mAllNote.childNode?.apply {
                                val found = find { it ->
                                    if (it is DeviceBean) {
                                        it.getMac() == baseNode.getMac()
                                    } else false
                                }
                                if(found != null) {
                                    remove(found)
                                }
                            }
                        }
                        // Rebuilds the rows so the device shows under the saved section and no
                        // longer under the scan results.
                        mAdapter.setNewInstance(mList)
                        mAdapter.notifyDataSetChanged()
                    }
                })
            }
        }
        // Child clicks only fire for registered view ids, here the delete icon.
        mAdapter.addChildClickViewIds(R.id.imgDel)
        mAdapter.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                val baseNode = mAdapter.getItem(position)
                if(view.id == R.id.imgDel) {
                    if(baseNode is DeviceBean) {
                        AlertDialog.Builder(mContext)
                            .setMessage(mContext.getString(R.string.hint_device_del))
                            .setPositiveButton(mContext.getString(R.string.confirm)) { _, _ ->
                                ControlUtil.getInstance().disconnect(baseNode)
                                CommonUtil.delDevice(baseNode)
                                // The row leaves the adapter and the node list, and its stored
                                // copy is deleted through CommonUtil.
                                mAdapter.remove(baseNode)
                                // The row goes from its node too, or the next rebuild shows it again.
                                mSaveDevNote.childNode?.remove(baseNode)
                                mAdapter.notifyDataSetChanged()
                                // The stored last control is cleared only when its key matches the
                                // deleted device.
                                val control = CommonUtil.getLastControl()
                                if(control?.key == baseNode.key) {
                                    CommonUtil.clearLastControl()
                                }
                            }
                            .setNegativeButton(mContext.getString(R.string.cancel)) {
                                    // This dismiss() closes the whole popup, not only the dialog.
                                    _: DialogInterface, _: Int -> dismiss()
                            }.show()
                    } else if(baseNode is GroupBean) {
                        AlertDialog.Builder(mContext)
                            .setMessage(mContext.getString(R.string.hint_group_del))
                            .setPositiveButton(mContext.getString(R.string.confirm)) { _, _ ->
                                ControlUtil.getInstance().disconnect(baseNode)
                                CommonUtil.delGroup(baseNode)
                                mAdapter.remove(baseNode)
                                // Removing the group from its node keeps it from coming back on
                                // the next setNewInstance(mList).
                                mGroupNote.childNode?.remove(baseNode)
                                val control = CommonUtil.getLastControl()
                                if(control?.key == baseNode.key) {
                                    CommonUtil.clearLastControl()
                                }
                            }
                            .setNegativeButton(mContext.getString(R.string.cancel)) {
                                    _: DialogInterface, _: Int -> dismiss()
                            }.show()
                    }
                }
            }
        })
        mAdapter.addChildLongClickViewIds(R.id.tvGroupName)
        mAdapter.setOnItemLongClickListener(object : OnItemLongClickListener{
            override fun onItemLongClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ): Boolean {
                // For non-group rows this returns false, so the long press is not consumed.
                val baseNode = mAdapter.data[position]
                if(baseNode !is GroupBean) return  false
                // After renaming, every GroupBean under the group node is saved again as one list,
                // not just the renamed one.
                InputNameDialog(mContext).showDialog().setContent(baseNode.getName()).onConfirmBack {
                    baseNode.setName(it)
                    mAdapter.notifyItemChanged(position)
                    val groupList = arrayListOf<GroupBean>()
                    mGroupNote.childNode?.forEach { item->
                        if(item is GroupBean) {
                            groupList.add(item)
                        }
                    }
                    CommonUtil.saveGroupList(groupList)
                }
                return  true
            }
        })
    }

    /**
     * The order in which rows are added to mList is the order they are shown: scan results,
     * groups, saved devices, guide, version, contact.
     */
    private fun initData() {
        mAllNote = SettingAllDevNote(0)
        mGroupNote = SettingNote(1, mContext.getString(R.string.set_group), R.mipmap.group_icon)
        val groups = mutableListOf<BaseNode>()
        groups.addAll(CommonUtil.getGroupList())
        mGroupNote.setChilds(groups)
        mSaveDevNote = SettingNote(2, mContext.getString(R.string.set_save_dev), R.mipmap.save_icon)
        val devices = mutableListOf<BaseNode>()
        devices.addAll(CommonUtil.getDeviceList())
        mSaveDevNote.setChilds(devices)

        // A fresh copy of the stored groups replaces the children set above.
        val groupNodes = mutableListOf<BaseNode>()
        groupNodes.addAll(CommonUtil.getGroupList())
        mGroupNote.setChilds(groupNodes)
        mList.add(mAllNote)
        mList.add(mGroupNote)
        mList.add(mSaveDevNote)
        mList.add(SettingNote(3, mContext.getString(R.string.set_guide), R.mipmap.guide_icon))
        mList.add(SettingNote(4, mContext.getString(R.string.set_version), R.mipmap.version_icon))
        mList.add(SettingNote(5, mContext.getString(R.string.set_contact), R.mipmap.contact_us_icon))
        mAdapter.setNewInstance(mList)
    }

    fun search() {
        // Each scan starts from an empty result list, and the empty list is shown before scanning
        // begins.
        mAllNote.setChilds(mutableListOf())
        mAdapter.setNewInstance(mList)
        mAdapter.notifyDataSetChanged()
        ControlUtil.getInstance().scanDevice(BaseApplication.bluetoothModeType, object : ControlUtil.ISearchCallBack {
            override fun onSearchDevResult(device: SearchResult) {
                val deviceBean = DeviceBean()
                deviceBean.setMac(device.getAddress())
                deviceBean.setName(device.getName())
                // The model is the type of the underlying Bluetooth device.
                deviceBean.setModel(device.device.getType())
                // New results go first, so the newest device is on top. Nothing here checks for an
                // existing MAC, so a device reported twice is listed twice.
                mAllNote.childNode?.add(0, deviceBean)
                mAdapter.setNewInstance(mList)
            }

            override fun onSearchStopped(isCancel: Boolean) {
                progressDlg.dismiss()
            }

            override fun onSearchStart() {
                // The listener is set before show(). Any dismissal stops the scan: the user
                // cancelling, onSearchStopped, or the dismiss in connectControl.
                progressDlg.setOnDismissListener(DialogInterface.OnDismissListener {
                    ControlUtil.getInstance().stopScan()
                })
                progressDlg.show()
            }
        })
    }

    /**
     * Starts a connection and, when ControlUtil reports completion, stores the control as the
     * current one. It then closes the progress dialog, calls back, starts authentication and loads
     * the stored on/off state.
     */
    fun connectControl(control: IControl, callback: IConnectCallBack) {
        Toast.makeText(mContext, "connecting..", Toast.LENGTH_SHORT).show()
        ControlUtil.getInstance().connectControl(control, object : ControlUtil.IConnectCallBack {
            override fun onConnectState(mac: String, isConnect: Boolean) {

            }

            override fun onComplete(successList: List<String>) {
                CommonUtil.saveControl(control)
                progressDlg.dismiss()
                // Success means at least one MAC connected. An empty or null list gives false.
                callback.onComplete(!successList.isNullOrEmpty())
                ControlUtil.getInstance().startAuthentication()
                // The flag becomes 1 if the stored on/off state for this control is true,
                // otherwise 0.
                ControlActivity.mOnOff = if(CommonUtil.getOnOff(control)) 1 else 0
            }

        })
    }

    /**
     * Reloads groups from storage instead of adding to the list in memory, so the node matches
     * what CommonUtil saved.
     */
    private fun refreshGroup() {
        val groupNodes = mutableListOf<BaseNode>()
        groupNodes.addAll(CommonUtil.getGroupList())
        mGroupNote.setChilds(groupNodes)
        mAdapter.setNewInstance(mList)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * The dialog offers the saved devices. On confirm it builds a group from the chosen devices,
     * stores it and reloads the group section.
     */
    fun showAddGroup() {
        DlgAddGroup(mContext).showDialog()
            .setData(CommonUtil.getDeviceList()).onConfirmBack {
                val groupObj = GroupBean()
                // The visible name uses CommonUtil's group index. The key uses the current time,
                // for example a clock value of 5000 gives "group_5000", so groups made in
                // different milliseconds get different keys.
                groupObj.setName("GROUP_${CommonUtil.getGroupIndex()}")
                groupObj.setKey("group_${System.currentTimeMillis()}")
                groupObj.setDeviceList(it)
                CommonUtil.addGroup(groupObj)
                refreshGroup()
            }
    }

    /**
     * The popup is 80% of the screen height, for example 1600 px on a 2000 px screen.
     */
    override fun popHeight() = (ScreenUtils.getScreenHeight() * 0.8).toInt()

    override fun getAnimId(): Int = R.style.pop_right_anim_style

    override fun initLayout(): Int = R.layout.pop_setting


    /**
     * Callback to the caller of connectControl, passing whether any device connected.
     */
    interface IConnectCallBack {
        fun onComplete(isSuccess: Boolean)
    }
}
