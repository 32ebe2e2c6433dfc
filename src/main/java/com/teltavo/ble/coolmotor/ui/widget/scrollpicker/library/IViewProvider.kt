package com.teltavo.ble.coolmotor.ui.widget.scrollpicker.library

import android.view.View

/**
 * Supplies and fills the row views of a ScrollPickerAdapter.
 */
interface IViewProvider<T> {
    /**
     * 行布局
     */
    fun resLayout(): Int

    fun onBindView(view: View, item: T?)

    /**
     * Called with true for the selected row and false for the others.
     */
    fun updateView(itemView: View, isSelected: Boolean)
}
