/*
 * A small stand-in for the BluetoothKit library (com.inuker.bluetooth.library), written for this
 * project from its callers, working on android.bluetooth.
 */
package com.inuker.bluetooth.library.connect.response;

/**
 * Result of BluetoothClient.writeNoRsp: code 0 when the write was handed to the device.
 */
public interface BleWriteResponse {
    void onResponse(int code);
}
