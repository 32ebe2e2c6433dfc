/*
 * Shows saved groups as rows with their names, and highlights the row whose key matches selItem.
 */
package com.teltavo.ble.coolmotor.ui.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.entity.GroupBean

class GroupAdapter : BaseQuickAdapter<GroupBean, BaseViewHolder>(R.layout.item_group) {

    var selItem: GroupBean? = null

    override fun convert(holder: BaseViewHolder, item: GroupBean) {
        holder.setText(R.id.tvName, item.name)
        val select = holder.getView<View>(R.id.layout)
        // Rows match on key, not on object identity, so changing selItem needs a refresh of the
        // rows before the highlight moves.
        select.isSelected = (item.key == selItem?.key)
    }
}
