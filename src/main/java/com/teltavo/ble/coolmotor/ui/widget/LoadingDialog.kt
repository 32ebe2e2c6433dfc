/*
 * A waiting dialog that the user cannot dismiss, with an optional message line shown or hidden by
 * setTxtInfo.
 */
package com.teltavo.ble.coolmotor.ui.widget

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.base.BaseDialog

/**
 * 操作等待的dialog
 */
class LoadingDialog(mContext:Context) : BaseDialog(mContext) {
    override fun initLayout(): Int {
        return R.layout.dialog_loading
    }

    override fun initAfter() {
        // The back key cannot close it, so callers must dismiss it themselves.
        setCancelable(false)
    }

    fun setTxtInfo(str: CharSequence){
        // Empty text hides the line with GONE, so it takes up no space.
        if(TextUtils.isEmpty(str)){
            findViewById<TextView>(R.id.tv_dialogInfo).visibility = View.GONE
        }else{
            findViewById<TextView>(R.id.tv_dialogInfo).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_dialogInfo).text = str
        }
    }

}
