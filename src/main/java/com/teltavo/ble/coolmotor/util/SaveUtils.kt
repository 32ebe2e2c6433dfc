package com.teltavo.ble.coolmotor.util

import com.blankj.utilcode.util.SPUtils

object SaveUtils {

    /**
     * Set when the music screen is entered, so the player loads its track again.
     */
    fun getNewFragment(): Boolean = SPUtils.getInstance().getBoolean("new_fragment", false)

    fun saveNewFragment(isNew: Boolean) {
        SPUtils.getInstance().put("new_fragment", isNew)
    }

    fun getFlashOpen(): Boolean = SPUtils.getInstance().getBoolean("flash_open", false)

    fun saveFlashOpen(isOpen: Boolean) {
        SPUtils.getInstance().put("flash_open", isOpen)
    }
}
