package com.teltavo.ble.coolmotor.ui.event

/**
 * Posted when a device of the control has connected.
 */
class MyConnectEvent(val isConnect: Boolean)
