/*
 * List adapter that shows each log string as the text of tvLog in an item_log row.
 */
package com.teltavo.ble.coolmotor.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltavo.ble.coolmotor.R

class LogAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_log) {

    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.tvLog, item)
    }
}
