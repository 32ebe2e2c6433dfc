/*
 * Shows each device of a group as a named row whose tick icon is drawn selected from the bean's
 * check flag, so toggling check requires notifying that row.
 */
package com.teltavo.ble.coolmotor.ui.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.entity.DeviceBean

class GroupCtlDevAdapter : BaseQuickAdapter<DeviceBean, BaseViewHolder>(R.layout.item_dev_group_ctl) {

    override fun convert(holder: BaseViewHolder, item: DeviceBean) {
        holder.setText(R.id.tvName, item.name)
        holder.getView<View>(R.id.imgDevCheck).isSelected = item.check
    }
}
