/*
 * A serializable control: a string key plus an optional, mutable list of devices.
 */
package com.teltavo.ble.coolmotor.entity

import java.io.Serializable

interface IControl : Serializable {
    val key: String
    val deviceList: MutableList<DeviceBean>?
}
