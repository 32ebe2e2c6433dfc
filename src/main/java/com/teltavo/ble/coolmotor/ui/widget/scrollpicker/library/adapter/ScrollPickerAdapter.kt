/*
 * Picker adapter that can only be made through ScrollPickerAdapterBuilder, since its constructor
 * is private. Rows come from the IViewProvider's layout, each sized to an equal share of the list
 * height. Every scroll callback walks the visible children, picks the one whose centre lies
 * closest to the chosen slot, records its adapter position, restyles every visible row through the
 * provider and then tells OnScrollListener which view won. Binding applies the same selected
 * styling to recycled rows.
 */
package com.teltavo.ble.coolmotor.ui.widget.scrollpicker.library.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

import com.teltavo.ble.coolmotor.ui.widget.scrollpicker.library.IViewProvider

import kotlin.math.abs

/**
 * Picker rows for a RecyclerView showing mVisibleItemNum rows at a time. The selected row is the
 * one nearest to slot mSelectedItemOffset (0 is the top slot); it is updated on every scroll, and a
 * click on it reaches OnClickListener.
 */
class ScrollPickerAdapter<T> private constructor(private val mContext: Context?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mDataList: List<T> = ArrayList()
    private var mSelectedItemOffset = 0
    private var mVisibleItemNum = 3
    private var mViewProvider: IViewProvider<T>? = null
    private var mOnClickListener: OnClickListener? = null
    private var mOnScrollListener: OnScrollListener? = null

    /**
     * Adapter position of the selected row.
     */
    private var mSelectedPosition = 0

    interface OnClickListener {
        fun onSelectedItemClicked(v: View)
    }

    interface OnScrollListener {
        fun onScrolled(currentItemView: View?)
    }

    override fun getItemCount(): Int {
        return mDataList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // setItemViewProvider must have been called before rows are created, or this dereference
        // throws.
        val view = LayoutInflater.from(mContext ?: parent.context)
                .inflate(mViewProvider!!.resLayout(), parent, false)
        // Each row takes an equal share of the list height.
        if (parent.measuredHeight > 0) {
            // For example a 300 px list showing 3 rows gives 100 px rows; before the list is
            // measured the layout's own height is kept.
            view.layoutParams.height = parent.measuredHeight / mVisibleItemNum
        }
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        mViewProvider?.onBindView(holder.itemView, mDataList[position])
        mViewProvider?.updateView(holder.itemView, position == mSelectedPosition)
        holder.itemView.setOnClickListener {
            // Checks the position at click time rather than the bound one, so a row that has since
            // moved is judged where it is now.
            if (holder.bindingAdapterPosition == mSelectedPosition) {
                mOnClickListener?.onSelectedItemClicked(it)
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // onScrolled also runs with zero deltas after a layout that changes the visible range, so
        // the selection is refreshed then too.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateSelected(recyclerView)
            }
        })
    }

    /**
     * Selects the row whose centre is nearest to the centre of slot mSelectedItemOffset.
     */
    private fun updateSelected(recyclerView: RecyclerView) {
        // Slot k's centre sits (2k + 1) / (2n) of the way down: with height 300, n = 3 and k = 1
        // that is 300 * 3 / 6 = 150, the middle; k = 0 gives 50.
        val slotCenter = recyclerView.height * (2 * mSelectedItemOffset + 1) / (2f * mVisibleItemNum)
        var selectedView: View? = null
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            // Strict less-than keeps the earlier child on a tie.
            if (selectedView == null || abs((child.top + child.bottom) / 2f - slotCenter)
                    < abs((selectedView.top + selectedView.bottom) / 2f - slotCenter)) {
                selectedView = child
            }
        }
        // With no children the previous position stays and the scroll listener gets null.
        if (selectedView != null) {
            mSelectedPosition = recyclerView.getChildAdapterPosition(selectedView)
        }
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            mViewProvider?.updateView(child, child == selectedView)
        }
        mOnScrollListener?.onScrolled(selectedView)
    }

    class ScrollPickerAdapterBuilder<T>(context: Context?) {
        private val mAdapter = ScrollPickerAdapter<T>(context)

        fun setDataList(list: List<T>): ScrollPickerAdapterBuilder<T> {
            mAdapter.mDataList = list
            return this
        }

        /**
         * Slot of the selected row, counted from the top slot 0.
         */
        fun selectedItemOffset(offset: Int): ScrollPickerAdapterBuilder<T> {
            mAdapter.mSelectedItemOffset = offset
            // Before any scroll the row at adapter position offset counts as selected, the one
            // sitting in that slot while the list starts at the top.
            mAdapter.mSelectedPosition = offset
            return this
        }

        fun visibleItemNumber(num: Int): ScrollPickerAdapterBuilder<T> {
            // num divides the row height, so 0 throws ArithmeticException once rows are created in
            // a measured list.
            mAdapter.mVisibleItemNum = num
            return this
        }

        fun setItemViewProvider(viewProvider: IViewProvider<T>): ScrollPickerAdapterBuilder<T> {
            mAdapter.mViewProvider = viewProvider
            return this
        }

        fun setOnClickListener(listener: OnClickListener): ScrollPickerAdapterBuilder<T> {
            mAdapter.mOnClickListener = listener
            return this
        }

        fun setOnScrolledListener(listener: OnScrollListener): ScrollPickerAdapterBuilder<T> {
            mAdapter.mOnScrollListener = listener
            return this
        }

        fun build(): ScrollPickerAdapter<T> {
            return mAdapter
        }
    }
}
