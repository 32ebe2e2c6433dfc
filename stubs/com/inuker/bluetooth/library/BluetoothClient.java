/*
 * A small stand-in for the BluetoothKit library (com.inuker.bluetooth.library), written for this
 * project from its callers, working on android.bluetooth.
 */
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Searches for BLE and classic devices and talks to BLE devices over GATT. Call it from the main
 * thread; every response and listener is called on the main thread too.
 */
public class BluetoothClient {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_FAIL = -1;
    /**
     * The listeners get 0 for a dropped device and 1 for a finished connect in this stub, while
     * BluetoothKit's own Constants define STATUS_CONNECTED as 0x10 and STATUS_DISCONNECTED as
     * 0x20.
     */
    private static final int STATUS_DISCONNECTED = 0;
    private static final int STATUS_CONNECTED = 1;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private Search search;

    public BluetoothClient(Context context) {
        this.context = context;
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBleSupported() {
        return adapter() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Asks the adapter to switch Bluetooth on; true when the request was taken.
     */
    public boolean openBluetooth() {
        return adapter().enable();
    }

    /**
     * Runs the request's passes in order. A search still running is ended without a callback:
     * telling it canceled would make callers that search again on any stop fight over the radio.
     */
    public void search(SearchRequest request, SearchResponse response) {
        if (search != null) {
            search.end();
        }
        Search s = new Search(request.getPasses(), response);
        search = s;
        response.onSearchStarted();
        if (search == s) {
            s.run();
        }
    }

    public void stopSearch() {
        Search s = search;
        if (s != null) {
            s.end();
            s.response.onSearchCanceled();
        }
    }

    /**
     * Connects and discovers the services, with the options' retries and timeouts. Answers at once
     * when the device is connected already.
     */
    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        Connection c = connections.get(mac);
        if (c == null) {
            c = new Connection(mac, options);
            connections.put(mac, c);
            c.responses.add(response);
            c.open();
        } else if (c.profile != null) {
            response.onResponse(CODE_SUCCESS, c.profile);
        } else {
            c.responses.add(response);
        }
    }

    public void disconnect(String mac) {
        Connection c = connections.remove(mac);
        if (c != null) {
            c.close(true);
            c.respond(CODE_FAIL);
        }
    }

    /**
     * BluetoothProfile.STATE_CONNECTED once connected with services discovered, else
     * STATE_DISCONNECTED.
     */
    public int getConnectStatus(String mac) {
        Connection c = connections.get(mac);
        return c != null && c.profile != null
                ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        response.onResponse(setNotify(mac, service, character, response) ? CODE_SUCCESS : CODE_FAIL);
    }

    public void unnotify(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        response.onResponse(setNotify(mac, service, character, null) ? CODE_SUCCESS : CODE_FAIL);
    }

    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value,
                           BleWriteResponse response) {
        Connection c = connections.get(mac);
        BluetoothGattCharacteristic ch = c != null ? c.characteristic(service, character) : null;
        boolean written = false;
        if (ch != null && Build.VERSION.SDK_INT >= 33) {
            written = c.gatt.writeCharacteristic(ch, value,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == BluetoothStatusCodes.SUCCESS;
        } else if (ch != null) {
            ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            ch.setValue(value);
            written = c.gatt.writeCharacteristic(ch);
        }
        response.onResponse(written ? CODE_SUCCESS : CODE_FAIL);
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list == null) {
            list = new ArrayList<>();
            statusListeners.put(mac, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list != null) {
            list.remove(listener);
        }
    }

    private void reportStatus(String mac, int status) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list != null) {
            for (BleConnectStatusListener listener : new ArrayList<>(list)) {
                listener.onConnectStatusChanged(mac, status);
            }
        }
    }

    /**
     * Switches the characteristic's notifications on (with the response to feed) or off (null),
     * writing its client configuration descriptor when it has one.
     */
    private boolean setNotify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        Connection c = connections.get(mac);
        BluetoothGattCharacteristic ch = c != null ? c.characteristic(service, character) : null;
        if (ch == null || !c.gatt.setCharacteristicNotification(ch, response != null)) {
            return false;
        }
        if (response != null) {
            c.notifies.put(key(service, character), response);
        } else {
            c.notifies.remove(key(service, character));
        }
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            return true;
        }
        byte[] value = response != null ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        if (Build.VERSION.SDK_INT >= 33) {
            return c.gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
        }
        descriptor.setValue(value);
        return c.gatt.writeDescriptor(descriptor);
    }

    private static String key(UUID service, UUID character) {
        return service + "/" + character;
    }

    /**
     * Runs r on the main thread: at once when already there, else posted.
     */
    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    /**
     * One search: its passes run one after the other, each for its duration.
     */
    private class Search implements Runnable {
        final List<SearchRequest.Pass> passes;
        final SearchResponse response;
        int index = -1;
        BroadcastReceiver receiver;
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onMain(() -> found(true, result.getDevice(), result.getRssi()));
            }
        };

        Search(List<SearchRequest.Pass> passes, SearchResponse response) {
            this.passes = passes;
            this.response = response;
        }

        SearchRequest.Pass pass() {
            return index >= 0 && index < passes.size() ? passes.get(index) : null;
        }

        /**
         * Ends the current pass and starts the next one, or reports the search stopped.
         */
        @Override
        public void run() {
            stopPass();
            index++;
            SearchRequest.Pass pass = pass();
            if (pass == null) {
                end();
                response.onSearchStopped();
                return;
            }
            handler.postDelayed(this, pass.duration);
            if (pass.le) {
                BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.startScan(scanCallback);
                }
            } else {
                if (receiver == null) {
                    registerReceiver();
                }
                adapter().startDiscovery();
            }
        }

        void stopPass() {
            SearchRequest.Pass pass = pass();
            if (pass == null) {
                return;
            }
            if (pass.le) {
                BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                }
            } else {
                adapter().cancelDiscovery();
            }
        }

        void end() {
            handler.removeCallbacks(this);
            stopPass();
            index = passes.size();
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
            if (search == this) {
                search = null;
            }
        }

        void found(boolean le, BluetoothDevice device, int rssi) {
            SearchRequest.Pass pass = pass();
            if (search == this && pass != null && pass.le == le) {
                response.onDeviceFounded(new SearchResult(device, rssi));
            }
        }

        void registerReceiver() {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                        found(false, intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE),
                                intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
                    } else if (search == Search.this && pass() != null && !pass().le
                            && !adapter().isDiscovering()) {
                        // Discovery ended before the pass did: go on until the pass's time is up
                        adapter().startDiscovery();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        }
    }

    /**
     * One BLE device: connect attempts, its GATT and its notifications. As a Runnable it is the
     * timeout of the step in progress (connect or service discovery).
     */
    private class Connection extends BluetoothGattCallback implements Runnable {
        final String mac;
        final BleConnectOptions options;
        final List<BleConnectResponse> responses = new ArrayList<>();
        final Map<String, BleNotifyResponse> notifies = new HashMap<>();
        BluetoothGatt gatt;
        /** Set once connected with services discovered. */
        BleGattProfile profile;
        boolean discovering;
        int connectTries;
        int discoverTries;

        Connection(String mac, BleConnectOptions options) {
            this.mac = mac;
            this.options = options;
        }

        /**
         * Starts a connect attempt. The timeout is set first, as the callback may come at once.
         */
        void open() {
            discoverTries = 0;
            handler.postDelayed(this, options.getConnectTimeout());
            BluetoothGatt g = adapter().getRemoteDevice(mac).connectGatt(context, false, this);
            if (gatt == null) {
                gatt = g;
            }
        }

        @Override
        public void run() {
            if (discovering) {
                discoverFailed();
            } else {
                attemptFailed();
            }
        }

        void discover() {
            discovering = true;
            handler.postDelayed(this, options.getServiceDiscoverTimeout());
            if (!gatt.discoverServices()) {
                discoverFailed();
            }
        }

        void discoverFailed() {
            handler.removeCallbacks(this);
            if (discoverTries < options.getServiceDiscoverRetry()) {
                discoverTries++;
                discover();
            } else {
                attemptFailed();
            }
        }

        void attemptFailed() {
            close(false);
            if (connectTries < options.getConnectRetry()) {
                connectTries++;
                open();
            } else {
                connections.remove(mac);
                respond(CODE_FAIL);
            }
        }

        void close(boolean disconnect) {
            handler.removeCallbacks(this);
            discovering = false;
            if (gatt != null) {
                if (disconnect) {
                    gatt.disconnect();
                }
                gatt.close();
                gatt = null;
            }
        }

        void respond(int code) {
            List<BleConnectResponse> list = new ArrayList<>(responses);
            responses.clear();
            for (BleConnectResponse response : list) {
                response.onResponse(code, code == CODE_SUCCESS ? profile : null);
            }
        }

        BluetoothGattCharacteristic characteristic(UUID service, UUID character) {
            BluetoothGattService s = profile != null ? gatt.getService(service) : null;
            return s != null ? s.getCharacteristic(character) : null;
        }

        /**
         * True when g is this connection's live GATT (taken as it when none is known yet).
         */
        boolean current(BluetoothGatt g) {
            if (connections.get(mac) != this || (gatt != null && g != gatt)) {
                return false;
            }
            gatt = g;
            return true;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            onMain(() -> {
                if (!current(g)) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (profile == null && !discovering) {
                        handler.removeCallbacks(this);
                        discover();
                    }
                } else if (profile != null) {
                    // A connected device dropped
                    close(false);
                    connections.remove(mac);
                    reportStatus(mac, STATUS_DISCONNECTED);
                } else {
                    attemptFailed();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            onMain(() -> {
                if (!current(g) || !discovering) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    discoverFailed();
                    return;
                }
                handler.removeCallbacks(this);
                discovering = false;
                profile = new BleGattProfile(g.getServices());
                reportStatus(mac, STATUS_CONNECTED);
                respond(CODE_SUCCESS);
            });
        }

        /**
         * API 33+ calls only this form (its default calls the older one, so no super here).
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            onMain(() -> changed(g, ch, value));
        }

        /**
         * Older platforms call only this form.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            byte[] value = ch.getValue();
            onMain(() -> changed(g, ch, value));
        }

        void changed(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            if (!current(g)) {
                return;
            }
            UUID service = ch.getService().getUuid();
            BleNotifyResponse response = notifies.get(key(service, ch.getUuid()));
            if (response != null) {
                response.onNotify(service, ch.getUuid(), value);
            }
        }
    }
}
