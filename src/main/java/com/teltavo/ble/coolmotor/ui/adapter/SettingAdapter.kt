/*
 * Renders one settings list that mixes device rows, group rows, a device-count summary row and
 * setting entries. getItemType maps each node's class to a view type from 0 to 3, and init
 * registers one provider under each of those numbers, so the number selects which convert method
 * binds the row. Device and group rows are marked selected when their key equals the key of
 * ControlUtil's current control.
 */
package com.teltavo.ble.coolmotor.ui.adapter

import android.util.Log
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.bluetooth.ControlUtil
import com.teltavo.ble.coolmotor.entity.DeviceBean
import com.teltavo.ble.coolmotor.entity.GroupBean
import com.teltavo.ble.coolmotor.entity.SettingAllDevNote
import com.teltavo.ble.coolmotor.entity.SettingNote

class SettingAdapter : MyBaseNodeAdapter() {
    init {
        // These numbers must match the values getItemType returns, or rows bind with the wrong
        // provider.
        addFooterNodeProvider(NoteSearchDevProvider(0))
        addFooterNodeProvider(NoteGroupProvider(1))
        addFooterNodeProvider(NoteAllDeviceProvider(2))
        addFooterNodeProvider(NoteSettingProvider(3))
    }

    override fun getItemType(data: List<BaseNode>, position: Int): Int {
        val node = data[position]
        return when (node) {
            is DeviceBean -> 0
            is GroupBean -> 1
            is SettingAllDevNote -> 2
            else -> {
                // Any node that is not a DeviceBean, GroupBean or SettingAllDevNote lands here and
                // is later cast to SettingNote, so other node types throw a ClassCastException
                // during binding.
                3
            }
        }
    }

    private inner class NoteSearchDevProvider(viewType: Int) : BaseNodeProvider() {
        override val itemViewType = viewType
        override val layoutId = R.layout.item_device_setting
        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            val deviceBean = item as DeviceBean
            helper.setText(R.id.text, deviceBean.name)
            val text = helper.getView<View>(R.id.text)
            // With no current control the right side is null, so only a null key would match and
            // the row stays unselected.
            text.isSelected = deviceBean.key == ControlUtil.instance.getControl()?.key
        }
    }

    private inner class NoteGroupProvider(viewType: Int) : BaseNodeProvider() {
        override val itemViewType = viewType
        override val layoutId = R.layout.item_group_setting
        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            val groupBean = item as GroupBean
            helper.setText(R.id.tvGroupName, groupBean.name)
            val text = helper.getView<View>(R.id.tvGroupName)
            text.isSelected = groupBean.key == ControlUtil.instance.getControl()?.key
        }
    }

    private inner class NoteAllDeviceProvider(viewType: Int) : BaseNodeProvider() {
        override val itemViewType = viewType
        override val layoutId = R.layout.item_all_device
        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            val settingAllDevNote = item as SettingAllDevNote
            Log.e("TAG", "convert:设备数量！！")
            // The bound item is not read; both counts come from ControlUtil when the row binds and
            // fill the format string's two placeholders in order, search count first.
            helper.setText(
                R.id.tv_devices_log,
                String.format(
                    context.getString(R.string.all_devices_count),
                    ControlUtil.instance.getSearchCount(),
                    ControlUtil.instance.getConnectCount()
                )
            )
        }
    }

    private inner class NoteSettingProvider(viewType: Int) : BaseNodeProvider() {
        override val itemViewType = viewType
        override val layoutId = R.layout.item_setting
        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            val settingNote = item as SettingNote
            helper.setText(R.id.text, settingNote.name)
            val imgIcon = helper.itemView.findViewById<ImageView>(R.id.imgIcon)
            // Both branches set the size because holders are recycled, and a holder that last
            // showed the guide entry would otherwise keep its 50 by 80 size.
            if (settingNote.name == context.getString(R.string.set_guide)) {
                imgIcon.layoutParams.width =
                    context.resources.getDimension(R.dimen.px_50).toInt()
                imgIcon.layoutParams.height =
                    context.resources.getDimension(R.dimen.px_80).toInt()
            } else {
                imgIcon.layoutParams.width =
                    context.resources.getDimension(R.dimen.px_60).toInt()
                imgIcon.layoutParams.height =
                    context.resources.getDimension(R.dimen.px_60).toInt()
            }
            helper.setImageResource(R.id.imgIcon, settingNote.icon)
            // Entries with type 1 show an add icon; every other type shows a forward arrow.
            helper.setImageResource(
                R.id.imgNext,
                if (settingNote.type == 1) R.mipmap.ic_add else R.mipmap.ic_arrow_right
            )
        }
    }
}
