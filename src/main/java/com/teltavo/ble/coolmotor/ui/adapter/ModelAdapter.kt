/*
 * Binds model entries into rows. Placeholder entries are hidden, and real entries show their name,
 * a selected look when they match selModel, and a top-mark tick.
 */
package com.teltavo.ble.coolmotor.ui.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.entity.ModelEntity

class ModelAdapter : BaseQuickAdapter<ModelEntity, BaseViewHolder>(R.layout.item_model) {
    var selModel: ModelEntity? = null
    override fun convert(holder: BaseViewHolder, item: ModelEntity) {
        // INVISIBLE rather than GONE keeps the placeholder's space, so the real rows stay in their
        // positions.
        if (item.isPlaceholder) {
            holder.getView<View>(R.id.layout).visibility = View.INVISIBLE
        } else {
            holder.getView<View>(R.id.layout).visibility = View.VISIBLE
            holder.setText(R.id.tvName, item.modelNameZh)
            // Selection is matched by modelNameZh, so two entries with the same name would both
            // look selected.
            holder.getView<View>(R.id.layout).isSelected = item.modelNameZh==selModel?.modelNameZh
            holder.getView<View>(R.id.tvName).isSelected = item.modelNameZh==selModel?.modelNameZh
            holder.getView<View>(R.id.imgDevCheck).isSelected = item.topMark
        }
    }
}
