/*
 * A small stand-in for the BluetoothKit library (com.inuker.bluetooth.library), written for this
 * project from its callers, working on android.bluetooth.
 */
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

/**
 * Result of BluetoothClient.connect: code 0 with the discovered services, or a failure code.
 */
public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile data);
}
