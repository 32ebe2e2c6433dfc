/*
 * Shows a bottom popup that lists the products from BatchUtil through a ProductAdapter; tapping a
 * row marks it as selected, hands the product to the PopProductListener and closes the popup.
 */
package com.teltavo.ble.batch.test

import android.content.Context

import androidx.recyclerview.widget.RecyclerView

import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.base.BasePopupWindow

class PopProduct(context: Context) : BasePopupWindow(context) {


    private lateinit var mAdapter: ProductAdapter

    private var mListener: PopProductListener? = null

    override fun initAfterViews() {
        mAdapter = ProductAdapter()
        mAdapter.setNewInstance(BatchUtil.getProducts().toMutableList())
        mView.findViewById<RecyclerView>(R.id.rvProduct).adapter = mAdapter
        // The new index is stored before notifyDataSetChanged so that every row rebinds against
        // it; the listener runs before dismiss, and nothing is reported if setListener was never
        // called.
        mAdapter.setOnItemClickListener { adapter, view, position ->
            mAdapter.mSelPosition = position
            mAdapter.notifyDataSetChanged()
            mListener?.onSelect(mAdapter.data[position])
            dismiss()
        }
    }

    fun setListener(listener: PopProductListener) {
        this.mListener = listener
    }

    override fun getAnimId(): Int {
        return R.style.pop_bottom_anim_style
    }

    override fun initLayout(): Int {
        return R.layout.pop_batch_product
    }

    interface PopProductListener {
        fun onSelect(product: BatchProductBean)
    }
}
