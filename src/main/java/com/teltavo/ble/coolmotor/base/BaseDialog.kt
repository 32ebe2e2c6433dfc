package com.teltavo.ble.coolmotor.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.teltavo.ble.coolmotor.R

/**
 * Dialog built from initLayout. Dialog.show creates it on the first call, so initAfter has run
 * by the time show returns.
 */
abstract class BaseDialog(context: Context) : Dialog(context, R.style.custom_dialog) {

    protected lateinit var mView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mView = LayoutInflater.from(context).inflate(initLayout(), null)
        setContentView(mView)
        initAfter()
    }

    abstract fun initLayout(): Int

    abstract fun initAfter()
}
