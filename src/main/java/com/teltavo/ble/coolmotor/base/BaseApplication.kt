package com.teltavo.ble.coolmotor.base

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.teltavo.ble.coolmotor.bluetooth.SearchMode
import com.teltavo.ble.coolmotor.entity.ProductEnum

class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // SPUtils, ToastUtils and the other utilcode helpers need the application first.
        Utils.init(this)
    }

    companion object {
        private lateinit var instance: BaseApplication

        fun getInstance(): BaseApplication = instance

        /**
         * The product whose device names a scan accepts; it also scopes the stored lists.
         */
        var product: ProductEnum = ProductEnum.Multiple

        /**
         * The Bluetooth device types a scan accepts.
         */
        var bluetoothModeType: SearchMode = SearchMode.BOTH_BEL
    }
}
