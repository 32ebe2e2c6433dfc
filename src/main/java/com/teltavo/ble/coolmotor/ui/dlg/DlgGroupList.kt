/*
 * Shows groups in a list where a tap selects one, the delete icon removes one after a prompt, and
 * a long press renames it. setData fills mList, which initAfter hands to a GroupAdapter. The
 * selected group is kept in mSelGroup and copied into the adapter's selItem. Deletes and renames
 * are saved through CommonUtil, and the confirm button passes mSelGroup to the onConfirmBack
 * callback.
 */
package com.teltavo.ble.coolmotor.ui.dlg

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ClickUtils
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.base.BaseDialog
import com.teltavo.ble.coolmotor.bluetooth.ControlUtil
import com.teltavo.ble.coolmotor.entity.GroupBean
import com.teltavo.ble.coolmotor.ui.adapter.GroupAdapter
import com.teltavo.ble.coolmotor.util.CommonUtil

/**
 * Lists groups for picking one. The confirm callback gets mSelGroup, which is null if no row was
 * tapped and setSelItem was never given a group, or if the picked group was deleted.
 */
class DlgGroupList(context: Context) : BaseDialog(context) {

    private val mList: MutableList<GroupBean> = ArrayList()
    private lateinit var mAdapter: GroupAdapter

    var mSelGroup: GroupBean? = null

    override fun initLayout(): Int {
        return R.layout.dlg_group_list
    }

    /**
     * Creates mAdapter, which setSelItem uses without a guard, so setSelItem must be called only
     * after this has run.
     */
    override fun initAfter() {
        mAdapter = GroupAdapter()
        mView.findViewById<RecyclerView>(R.id.rvDevList).adapter = mAdapter
        mAdapter.addChildClickViewIds(R.id.imgDel, R.id.layout)
        mAdapter.setOnItemChildClickListener { _, view, position ->
            val item = mAdapter.data[position]
            when (view.id) {
                R.id.imgDel -> {
                    // Nothing is removed until the prompt is confirmed, and removal goes by the
                    // item captured at tap time, not by its position.
                    AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.hint_group_del))
                        .setPositiveButton(context.getString(R.string.confirm),
                            object :DialogInterface.OnClickListener{
                                override fun onClick(di: DialogInterface?, i: Int) {
                                    // Disconnects before deleting from storage, then drops the
                                    // row. It also clears the selection and the last-control
                                    // record if they share the deleted group's key.
                                    ControlUtil.getInstance().disconnect(item)
                                    CommonUtil.delGroup(item)
                                    mAdapter.remove(item)
                                    // A deleted group can no longer be the one confirmed.
                                    if (mSelGroup?.key == item.key) mSelGroup = null
                                    if (CommonUtil.getLastControl()?.key == item.key) {
                                        CommonUtil.clearLastControl()
                                    }
                                }
                            }).setNegativeButton(
                            context.getString(R.string.cancel),
                            object :DialogInterface.OnClickListener{
                                override fun onClick(di: DialogInterface?, i: Int) {
                                    di?.dismiss()
                                }
                            }
                        ).show()
                }

                R.id.layout -> {
                    mSelGroup = mAdapter.data[position]
                    mAdapter.selItem = mSelGroup
                    // Rebinds all rows so each one redraws against the new selItem.
                    mAdapter.notifyDataSetChanged()
                }
            }
        }
        mAdapter.setOnItemLongClickListener {adapter, view, position ->
            val bean = mAdapter.data[position]
            InputNameDialog(context).showDialog().setContent(bean.name)
                .onConfirmBack{
                    // Renames the bean in place, refreshes only its row, then saves the whole
                    // adapter list.
                    bean.name = it
                    mAdapter.notifyItemChanged(position)
                    CommonUtil.saveGroupList(mAdapter.data)
                }
            // Returning true marks the long press as handled.
            true
        }

        ClickUtils.applyGlobalDebouncing(mView.findViewById<ImageView>(R.id.btnCancel)) { dismiss() }
        mAdapter.setNewInstance(mList)
    }

    /**
     * Copies devList into mList. An adapter that already exists is refreshed at once; otherwise
     * initAfter hands the list over later.
     */
    fun setData(devList: MutableList<GroupBean>): DlgGroupList {
        mList.clear()
        mList.addAll(devList)
        if (this::mAdapter.isInitialized) {
            mAdapter.setNewInstance(mList)
            mAdapter.notifyDataSetChanged()
        }
        return this
    }

    /**
     * Passing null clears the selection, so confirm then passes null.
     */
    fun setSelItem(groupBean: GroupBean?): DlgGroupList {
        this.mSelGroup = groupBean
        mAdapter.selItem = mSelGroup
        mAdapter.notifyDataSetChanged()
        return this
    }

    /**
     * Looks up the confirm button on the dialog, so the layout must already be set, as it is after
     * showDialog.
     */
    fun onConfirmBack(listener: (GroupBean?) -> Unit): DlgGroupList {
        ClickUtils.applyGlobalDebouncing(findViewById<ImageView>(R.id.btnConfirm)) {
            listener.invoke(mSelGroup)
            dismiss()
        }
        return this
    }

    fun showDialog(): DlgGroupList {
        super.show()
        return this
    }

}
