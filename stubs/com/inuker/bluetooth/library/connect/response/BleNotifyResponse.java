/*
 * A small stand-in for the BluetoothKit library (com.inuker.bluetooth.library), written for this
 * project from its callers, working on android.bluetooth.
 */
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

/**
 * Result of BluetoothClient.notify (code 0 is success) and each value the characteristic sends.
 */
public interface BleNotifyResponse {
    void onResponse(int code);

    void onNotify(UUID service, UUID character, byte[] value);
}
