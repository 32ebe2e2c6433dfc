/*
 * A small stand-in for the BluetoothKit library (com.inuker.bluetooth.library), written for this
 * project from its callers, working on android.bluetooth.
 */
package com.inuker.bluetooth.library.connect.response;

/**
 * Result of BluetoothClient.unnotify: code 0 is success.
 */
public interface BleUnnotifyResponse {
    void onResponse(int code);
}
