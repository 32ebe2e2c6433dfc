/*
 * Popup that lists ControlUtil's log entries in a RecyclerView. The adapter gets the list from
 * getLogs once at setup. While the popup is shown, a 500 ms main-thread timer redraws that list.
 * Refresh forces the same redraw, and Clear empties the log and then reloads the list. dismiss
 * cancels the timer.
 */
package com.teltavo.ble.coolmotor.ui.pop

import android.content.Context
import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ClickUtils
import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.base.BasePopupWindow
import com.teltavo.ble.coolmotor.bluetooth.ControlUtil
import com.teltavo.ble.coolmotor.ui.adapter.LogAdapter

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class PopLog(context: Context) : BasePopupWindow(context) {
    private lateinit var mAdapter: LogAdapter
    private var disposable: Disposable? = null

    override fun getAnimId(): Int {
        return R.style.pop_and_dialog_anim_style
    }

    override fun initLayout(): Int {
        return R.layout.pop_log
    }

    override fun initAfterViews() {
        mAdapter = LogAdapter()
        mView.findViewById<RecyclerView>(R.id.rvLog).adapter = mAdapter

        ClickUtils.applyGlobalDebouncing(arrayOf(mView.findViewById<Button>(R.id.btnRefresh), mView.findViewById<Button>(R.id.btnClear))) { v ->
            when (v.id) {
                R.id.btnClear -> {
                    ControlUtil.instance.clearLog()
                    val logs = ControlUtil.instance.getLogs()
                    // After clearing, Clear loads the list again from getLogs rather than only
                    // redrawing.
                    mAdapter.setNewInstance(logs)
                    mAdapter.notifyDataSetChanged()
                }
                R.id.btnRefresh -> {
                    refresh()
                }
            }
        }

        mAdapter.setNewInstance(ControlUtil.instance.getLogs())
    }
    // 刷新日志
    private fun refresh() {
        // This only calls notifyDataSetChanged, so it redraws whatever list the adapter already
        // holds.
        mAdapter.notifyDataSetChanged()
    }

    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        // The first redraw comes 500 ms after showing; observeOn moves each tick to the main
        // thread, where adapter updates must run.
        disposable = Observable.interval(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            refresh()
        }
    }

    override fun dismiss() {
        // The timer is stopped before the popup closes so no redraw runs after that; showing the
        // popup again starts a new one.
        disposable?.dispose()
        super.dismiss()
    }

}
