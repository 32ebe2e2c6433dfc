/*
 * Bottom popup for picking a music track. setData fills the list and marks the current position.
 * Tapping a row marks it, reports its index to the listener and closes the popup.
 */
package com.teltavo.ble.coolmotor.ui.pop

import android.content.Context

import androidx.recyclerview.widget.RecyclerView

import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.base.BasePopupWindow
import com.teltavo.ble.coolmotor.entity.MusicEntity
import com.teltavo.ble.coolmotor.ui.adapter.MusicAdapter

class PopMusicList(context: Context) : BasePopupWindow(context) {
    private lateinit var mAdapter: MusicAdapter

    override fun getAnimId(): Int {
        return R.style.pop_bottom_anim_style
    }

    override fun initLayout(): Int {
        return R.layout.pop_music_list
    }

    override fun initAfterViews() {
        mAdapter = MusicAdapter()
        mView.findViewById<RecyclerView>(R.id.rvMusic).adapter = mAdapter

        mAdapter.setOnItemClickListener { adapter, view, pos ->
            mAdapter.mSelPosition = pos
            mAdapter.notifyDataSetChanged()

            // Nothing is reported if no listener was set; the popup closes either way.
            mListener?.onMusicSelect(pos)
            dismiss()
        }
    }

    /**
     * Uses mAdapter, which exists only once initAfterViews has run; position is the index to show
     * as marked.
     */
    fun setData(data:MutableList<MusicEntity>, position:Int) {
        mAdapter.setNewInstance(data)
        mAdapter.mSelPosition = position
        mAdapter.notifyDataSetChanged()
    }

    private var mListener:PopMusicListListener? = null
    fun setListener(listener:PopMusicListListener) {
        this.mListener = listener
    }

    interface PopMusicListListener {
        fun onMusicSelect(position:Int)
    }
}
