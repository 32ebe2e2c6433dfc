/*
 * Supplies the row layout, the binding and the selected look for ModelEntity items in the scroll
 * picker. onBindView fills a row from its item, and updateView then resizes the text and icons
 * when a row becomes selected or unselected.
 */
package com.teltavo.ble.coolmotor.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.entity.ModelEntity
import com.teltavo.ble.coolmotor.ui.widget.scrollpicker.library.IViewProvider

class ModelItemViewProvider : IViewProvider<ModelEntity> {
    override fun onBindView(view: View, item: ModelEntity?) {
        // Placeholder rows stay INVISIBLE so they keep their slot in the picker without showing
        // content.
        if (item != null && item.isPlaceholder) {
            view.findViewById<View>(R.id.layout).visibility = View.INVISIBLE
        } else {
            view.findViewById<View>(R.id.layout).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tvName).text =
                String.format("%s.%s", item?.index, item?.modelLocalName)
            view.findViewById<ImageView>(R.id.imgDevCheck).setImageResource(
                if (item != null && item.topMark) R.mipmap.ic_top_1 else R.mipmap.ic_top_0
            )
        }
        // The bound item is stored as the view's tag so that code holding only the view can get
        // its item back.
        view.tag = item

    }

    /**
     * Selection is shown by size as well as by state: text grows from 14 to 16 sp, and both icons
     * grow from px_30 to px_40.
     */
    override fun updateView(itemView: View, isSelected: Boolean) {
        itemView.findViewById<View>(R.id.layout).isSelected = isSelected
        itemView.findViewById<View>(R.id.tvName).isSelected = isSelected
        val tvModel = itemView.findViewById<TextView>(R.id.tvName)
        val imgTop = itemView.findViewById<ImageView>(R.id.imgDevCheck)
        val imgIcon = itemView.findViewById<ImageView>(R.id.imgIcon)

        if (isSelected) {
            tvModel.textSize = 16F
        } else {
            tvModel.textSize = 14F
        }

        imgTop.layoutParams.width =
            itemView.context.resources.getDimensionPixelOffset(if (isSelected) R.dimen.px_40 else R.dimen.px_30)
        imgTop.layoutParams.height =
            itemView.context.resources.getDimensionPixelOffset(if (isSelected) R.dimen.px_40 else R.dimen.px_30)
        imgIcon.layoutParams.width =
            itemView.context.resources.getDimensionPixelOffset(if (isSelected) R.dimen.px_40 else R.dimen.px_30)
        imgIcon.layoutParams.height =
            itemView.context.resources.getDimensionPixelOffset(if (isSelected) R.dimen.px_40 else R.dimen.px_30)

    }

    override fun resLayout(): Int {
        return R.layout.item_model
    }

}
