package com.teltavo.ble.coolmotor.base

import android.content.Context

/**
 * Presenters reach the screen through these; hideProgress dismisses the loading dialog.
 */
interface BaseView {
    fun mContext(): Context
    fun showInfo(msg: String)
    fun showProgress(msg: String)
    fun hideProgress()
    fun showSuccess(str: String)
    fun showWrong(wrong: String)
    fun showToast(msg: String)
    fun showErr(msg: String)
}
