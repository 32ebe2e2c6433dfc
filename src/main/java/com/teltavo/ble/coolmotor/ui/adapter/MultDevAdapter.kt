/*
 * Shows found devices as rows with a name and a tick icon drawn selected from the bean's check
 * flag, which the owning screen toggles on tap.
 */
package com.teltavo.ble.coolmotor.ui.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.entity.DeviceBean

class MultDevAdapter : BaseQuickAdapter<DeviceBean, BaseViewHolder>(R.layout.item_device_mult) {

    override fun convert(holder: BaseViewHolder, item: DeviceBean) {
        holder.getView<View>(R.id.imgDevCheck).isSelected = item.check
        holder.setText(R.id.tvName, item.name)
    }
}
