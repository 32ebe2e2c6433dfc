/*
 * Binds each product to a row with its 1-based position, its type and product name, and its
 * fitters joined by an ideographic comma, and highlights the row whose position matches
 * mSelPosition.
 */
package com.teltavo.ble.batch.test

import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltavo.ble.coolmotor.R

class ProductAdapter : BaseQuickAdapter<BatchProductBean, BaseViewHolder>(R.layout.item_product) {

    /**
     * Index of the highlighted row; it starts at 0, so the first row shows as selected before any
     * tap.
     */
    var mSelPosition = 0

    override fun convert(holder: BaseViewHolder, item: BatchProductBean) {
        holder.setText(R.id.tvNum, (holder.adapterPosition + 1).toString())
        holder.setText(R.id.tvName, item.typeName + "  " + item.productName)
        holder.setText(R.id.tvFitters, item.fitters.joinToString("、"))
        // The comparison uses adapterPosition, so a new mSelPosition appears only after the rows
        // are rebound.
        val isSelect = mSelPosition == holder.adapterPosition
        holder.getView<View>(R.id.tvNum).isSelected = isSelect
        holder.getView<View>(R.id.tvName).isSelected = isSelect
        holder.getView<View>(R.id.tvFitters).isSelected = isSelect

    }
}
