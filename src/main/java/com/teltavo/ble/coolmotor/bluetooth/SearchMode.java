/*
 * Maps each Bluetooth search mode to the Android device-type constants it accepts: both BOTH modes
 * take classic and LE, and each ONLY mode takes one type.
 */
package com.teltavo.ble.coolmotor.bluetooth;

import android.bluetooth.BluetoothDevice;

public enum SearchMode {

    BOTH_SPP(BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.DEVICE_TYPE_LE),
    BOTH_BEL(BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.DEVICE_TYPE_LE),
    ONLY_BLE(BluetoothDevice.DEVICE_TYPE_LE),
    ONLY_SPP(BluetoothDevice.DEVICE_TYPE_CLASSIC);

    int[] types;

    SearchMode(int... types) {
        this.types = types;
    }

    public int[] getTypes() {
        return types;
    }

}
