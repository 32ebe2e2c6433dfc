/*
 * Lists music tracks with a one-based number, title and author, and highlights the row at
 * mSelPosition.
 */
package com.teltavo.ble.coolmotor.ui.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.entity.MusicEntity

class MusicAdapter : BaseQuickAdapter<MusicEntity, BaseViewHolder>(R.layout.item_music) {
    /**
     * Defaults to the first row. Changing it needs notifying both the old and the new row so that
     * both redraw.
     */
    var mSelPosition: Int = 0

    override fun convert(holder: BaseViewHolder, item: MusicEntity) {
        holder.setText(R.id.tvNum, "${holder.adapterPosition + 1}")
        holder.setText(R.id.tvName, item.title)
        holder.setText(R.id.tvAuthor, item.author)

        // The highlight is matched by adapter position, not by track, so inserting or removing
        // rows moves it to another track.
        val isCheck = (mSelPosition == holder.adapterPosition)

        holder.getView<View>(R.id.tvNum).isSelected = isCheck
        holder.getView<View>(R.id.tvName).isSelected = isCheck
        holder.getView<View>(R.id.tvAuthor).isSelected = isCheck

    }
}
