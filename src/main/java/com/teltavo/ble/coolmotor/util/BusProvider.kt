package com.teltavo.ble.coolmotor.util

import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer

/**
 * The one event bus. Bluetooth callbacks post from their own threads, so any thread may post.
 */
object BusProvider {
    private val bus = Bus(ThreadEnforcer.ANY)

    @JvmStatic
    fun getBus(): Bus = bus
}
