/*
 * A small stand-in for the BluetoothKit library (com.inuker.bluetooth.library), written for this
 * project from its callers, working on android.bluetooth.
 */
package com.inuker.bluetooth.library.connect.listener;

/**
 * Told when a connected device drops (status 0) or a connect to it succeeds (status 1).
 */
public abstract class BleConnectStatusListener {
    public abstract void onConnectStatusChanged(String mac, int status);
}
