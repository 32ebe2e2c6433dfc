/*
 * Manages classic Bluetooth RFCOMM links to several devices at once, keyed by MAC address, through
 * a lazily created singleton. connect checks the bond state, starts pairing by reflection when
 * needed, and sends bonded devices to ConnectThread on a shared pool. That thread opens the
 * socket, stores it in the device's DeviceInfo and then reads in a loop. Each outcome (start,
 * success, failure, incoming bytes, drop) is posted to MainHandler, which runs the stored
 * callbacks and listeners on the main looper. Per-device state lives in mDeviceInfoMaps and is
 * created on demand, while connectRecord counts connection attempts and decides whether
 * repeatConnect retries.
 */
package com.teltavo.ble.coolmotor.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.teltavo.ble.coolmotor.base.BaseApplication;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 经典蓝牙SPP协议管理器
 */
public class SPPManager {
    /**
     * The what codes of messages posted to MainHandler; each one selects a single case in
     * handleMessage.
     */
    private static final int MSG_MAIN_CONNECT_SUCCESS = 1;
    private static final int MSG_MAIN_CONNECT_FAILURE = 2;
    private static final int MSG_MAIN_CONNECT_DISCONNECT = 3;
    private static final int MSG_MAIN_SEARCH_TIME_OUT = 4;
    private static final int MSG_MAIN_CONNECT_START = 5;
    private static final int MSG_MAIN_DATA_NOTIFY = 6;
    /**
     * Volatile so the double-checked locking in getInstance never exposes a half-built instance to
     * another thread.
     */
    private static volatile SPPManager mInstance;

    private Handler mMainHandler;
    private Context context;
    /**
     * Static but replaced on every init call; search goes through it.
     */
    static BluetoothClient mClient;
    private BluetoothDevice mConnectDev;
    /**
     * Shared by connection threads and write tasks. Each linked device holds one pool thread for
     * its read loop until the link drops, so ten live links fill the pool and later tasks wait in
     * the queue.
     */
    ExecutorService mThreadPool = Executors.newFixedThreadPool(10);
    // 本地蓝牙设备
    private BluetoothAdapter mBleAdapter = BluetoothAdapter.getDefaultAdapter();
    private MyBtBindReceiver mBindReceiver;
    private MyBtSearchReceiver mSearchReceiver;
    /**
     * Per-device sockets, streams and listeners by MAC. getDeviceInfo adds an entry for any
     * unknown address, so a plain lookup can create one.
     */
    private ConcurrentHashMap<String/*mac*/, DeviceInfo> mDeviceInfoMaps = new ConcurrentHashMap<>();
    /**
     * Attempt counter per MAC: connect stores 0 on the first try and adds one on each later try, a
     * successful socket resets it to 0, and disconnect removes it. repeatConnect gives up once the
     * value is above 10.
     */
    private final ConcurrentHashMap<String, Integer> connectRecord = new ConcurrentHashMap<>();

    /**
     * Gets each chunk the read loop receives, delivered on the main looper.
     */
    protected interface ISppNotifyListener {
        void onNotifyResponse(String mac, byte[] bys);
    }

    protected interface ISearchCallback {
        void onSearch(String address, String name, int rssi);
        void onSearchStopped(boolean isFinish);
    }

    /**
     * Called from MainHandler on the main looper, never from the connection thread.
     */
    protected interface ISPPConnectStateListener {
        //result : 1、表示连接成功 0、连接断开
        void onConnectChange(String mac, int result);
    }

    /**
     * One-shot callback for a connect call. It is kept in DeviceInfo.connectCallback, and
     * MainHandler and the bond receiver null it right after calling it, so each stored callback
     * fires at most once.
     */
    public interface IConnectCallback {
        /**
         * 连接成功的回调
         *
         * @param mac
         */
        void onConnectSuccess(String mac);

        /**
         * 连接失败的回调
         *
         * @param mac
         */
        void onConnectFailure(String mac);
    }

    /**
     * Private so the only instance comes from getInstance.
     */
    private SPPManager() {
    }

    /**
     * The first call also runs init with the application instance, so that instance must already
     * exist. Later calls skip the lock once mInstance is set.
     */
    public static SPPManager getInstance() {
        if (mInstance == null) {
            synchronized (SPPManager.class) {
                if (mInstance == null) {
                    mInstance = new SPPManager();
                    mInstance.init(BaseApplication.Companion.getInstance());
                }
            }
        }
        return mInstance;
    }

    /**
     * Fields are volatile because the connection thread and pool threads write them while the main
     * thread reads them.
     */
    private static class DeviceInfo {
        //连接socket
        volatile BluetoothSocket btSocket;
        //写入流
        volatile OutputStream outputStream;
        //连接监听
        volatile ISPPConnectStateListener connectStateListener;
        //通知监听
        volatile ISppNotifyListener notifyListener;
        //连接回调
        volatile IConnectCallback connectCallback;
        //重连次数
        volatile int reConnectCount = 0;
        //延时重连观察者
        volatile Disposable reConnectObserver;

        /**
         * References are copied first so the streams can still be closed after every field is
         * nulled. This also cancels any pending reconnect and resets the retry count.
         */
        public void clear() {
            // 先保存引用，置空后仍需关闭
            OutputStream stream = outputStream;
            BluetoothSocket socket = btSocket;
            connectStateListener = null;
            btSocket = null;
            outputStream = null;
            connectCallback = null;
            reConnectCount = 0;
            closeObserver();
            notifyListener = null;
            try {
                if (stream != null) {
                    stream.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Disposes a delayed reconnect that has not run yet; an observer that has already finished
         * is left in place.
         */
        public void closeObserver() {
            if (reConnectObserver != null && !reConnectObserver.isDisposed()) {
                reConnectObserver.dispose();
                reConnectObserver = null;
            }
        }
    }

    /**
     * The handler is bound to the main looper, so messages sent from pool threads are handled on
     * the main thread.
     */
    public void init(Context context) {
        this.context = context;
        mClient = new BluetoothClient(context);
        mMainHandler = new MainHandler(this, Looper.getMainLooper());
    }

    //打开蓝牙空口
    public void openBle() {
        // Only asks the system to enable Bluetooth; the result is not awaited here.
        if (!mBleAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(intent);
        }
    }

    //判断蓝牙空口是否打开
    public boolean isOpen() {
        return mBleAdapter.isEnabled();
    }

    public void setConnectDev(BluetoothDevice device) {
        mConnectDev = device;
    }

    public BluetoothDevice getConnectDev() {
        return mConnectDev;
    }

    //扫描附近设备
    @SuppressLint("MissingPermission")
    public void search(ISearchCallback searchCallback) {
        // Requests a classic-device scan of 5000 ms, repeated 5 times, from the client.
        SearchRequest.Builder builder = new SearchRequest.Builder();
        builder.searchBluetoothClassicDevice(5000, 5);
        mClient.search(builder.build(), new SearchResponse() {
            @Override
            public void onSearchStarted() {
                // Cleared at each scan start so an address is reported once per scan; the set is
                // shared, so overlapping searches share it too.
                searchList.clear();
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                // The same device shows up once per scan pass; only its first sighting reaches the
                // caller.
                if (searchList.contains(device.getAddress())) {
                    return;
                }
                searchList.add(device.getAddress());
                searchCallback.onSearch(device.getAddress(), device.getName(), device.rssi);
            }

            @Override
            public void onSearchStopped() {
                // A scan that ends by itself passes false, and a canceled one passes true.
                searchCallback.onSearchStopped(false);
            }

            @Override
            public void onSearchCanceled() {
                searchCallback.onSearchStopped(true);
            }
        });
    }

    /**
     * Addresses already reported in the current scan; filled and cleared only by search's
     * response.
     */
    private HashSet<String> searchList = new HashSet<>();

    //停止搜索设备
    @SuppressLint("MissingPermission")
    public void stopSearch() {
        // Drops any pending timeout message before canceling adapter discovery, so a late timeout
        // cannot fire afterwards.
        mMainHandler.removeMessages(MSG_MAIN_SEARCH_TIME_OUT);
        if (mBleAdapter.isDiscovering()) {
            mBleAdapter.cancelDiscovery();
        }
    }

    /**
     * One try wraps every step, so an exception stops the remaining disconnects. Removing entries
     * while iterating is allowed because ConcurrentHashMap iterators are weakly consistent.
     */
    public void destroy() {
        try {
            if (mBindReceiver != null) {
                context.unregisterReceiver(mBindReceiver);
                mBindReceiver = null;
            }
            for (Map.Entry<String, DeviceInfo> item : mDeviceInfoMaps.entrySet()) {
                disconnect(item.getKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Depends on the system's view of connected bonded devices, not on this manager's sockets.
     * equals is case-sensitive, so mac must match the adapter's address format exactly.
     */
    public boolean isConnect(String mac) {
        for (BluetoothDevice item : getConnectDevList()) {
            if (item.getAddress().equals(mac)) {
                return true;
            }
        }
        return false;
    }


    @SuppressLint("MissingPermission")
    public void disconnect(String mac) {
        // getDeviceInfo creates an entry when none exists, so deviceInfo is never null here; the
        // entry is then removed. Dropping connectRecord makes any later repeatConnect give up for
        // this MAC.
        DeviceInfo deviceInfo = getDeviceInfo(mac);
        connectRecord.remove(mac);
        try {

            mDeviceInfoMaps.remove(mac);
            LogUtils.e("disconnect>>主动断开 " + mac);
            // clear closes the stream and socket and nulls both fields, so the null checks after
            // it find nothing left to close.
            deviceInfo.clear();

            if (deviceInfo.outputStream != null) {
                deviceInfo.outputStream.close();
            }
            if (deviceInfo.btSocket != null) {
                deviceInfo.btSocket.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Removed again in finally so the entry is gone even when a step above throws.
            mDeviceInfoMaps.remove(mac);
            if (deviceInfo != null) {
                deviceInfo.btSocket = null;
                deviceInfo.outputStream = null;
            }
        }
    }

    /**
     * 连接设备成功之后，需要将设备对象存入
     *
     * @param mac
     */
    @SuppressLint("MissingPermission")
    public void connect(String mac, IConnectCallback iConnectCallback) {
        // The system already reports a link, so the counter resets and success is reported at
        // once, without opening a new socket.
        if (isConnect(mac)) {
            connectRecord.put(mac, 0);
            iConnectCallback.onConnectSuccess(mac);
            return;
        }
        try {
            // Absent record gives 0; otherwise one more than stored. Example: first call stores 0,
            // the next stores 1, and after eleven retries 11 is stored.
            int retryCount = connectRecord.containsKey(mac) ? connectRecord.get(mac) + 1 : 0;
            connectRecord.put(mac, retryCount);

            if (mDeviceInfoMaps.contains(mac)) {
                DeviceInfo deviceInfo = mDeviceInfoMaps.get(mac);
                deviceInfo.clear();
                mDeviceInfoMaps.remove(mac);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        BluetoothDevice remoteDev = mBleAdapter.getRemoteDevice(mac);
        if (remoteDev == null) {
            if (iConnectCallback != null) {
                iConnectCallback.onConnectFailure(mac);
            }
            return;
        }
        // Registered on the first connect and kept until destroy. It turns bond results into
        // connectDevice calls or failure callbacks.
        if (mBindReceiver == null) {
            //注册绑定广播
            mBindReceiver = new MyBtBindReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.registerReceiver(mBindReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(mBindReceiver, filter);
            }
        }

        //判断是否配对
        switch (remoteDev.getBondState()) {
            case BluetoothDevice.BOND_NONE: // 未配对，配对设备
                try {
                    // createBond is called by reflection. The callback is stored before the invoke
                    // so that a quick bond broadcast finds it; if reflection throws, failure is
                    // reported directly.
                    Method createBondMethod = remoteDev.getClass().getMethod("createBond");
                    getDeviceInfo(mac).connectCallback = iConnectCallback;
                    createBondMethod.invoke(remoteDev);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (iConnectCallback != null) {
                        iConnectCallback.onConnectFailure(mac);
                    }
                }
                break;
            case BluetoothDevice.BOND_BONDED: // 已配对，连接设备
                // Callback is stored before connectDevice so MainHandler can report the thread's
                // result through it.
                DeviceInfo deviceInfo = getDeviceInfo(mac);
                deviceInfo.connectCallback = iConnectCallback;
                connectDevice(mac);
                break;
            // Nothing is started here. The bond receiver calls connectDevice once bonding ends in
            // BOND_BONDED.
            // The callback is kept for the bond receiver, as for BOND_NONE.
            case BluetoothDevice.BOND_BONDING: // 配对中
                getDeviceInfo(mac).connectCallback = iConnectCallback;
                break;
            default:
                break;
        }
    }

    /**
     * Returns false when no entry exists for mac, so call this after connect has created one.
     */
    public boolean addNotify(String mac, ISppNotifyListener notifyListener) {
        if (mDeviceInfoMaps.containsKey(mac)) {
            mDeviceInfoMaps.get(mac).notifyListener = notifyListener;
            return true;
        }
        return false;
    }

    /**
     * Same rule as addNotify: the listener is stored only when an entry for mac already exists.
     */
    public boolean addConnectState(String mac, ISPPConnectStateListener stateListener) {
        if (mDeviceInfoMaps.containsKey(mac)) {
            mDeviceInfoMaps.get(mac).connectStateListener = stateListener;
            return true;
        }
        return false;
    }


    /**
     * True when the adapter reports the device as bonding or bonded; false when it is unbonded.
     */
    @SuppressLint("MissingPermission")
    public boolean isNotBond(String mac) {
        BluetoothDevice remoteDev = mBleAdapter.getRemoteDevice(mac);
        return remoteDev != null && remoteDev.getBondState() != BluetoothDevice.BOND_NONE;
    }

    /**
     * Three outcomes: no connectRecord entry disconnects, a count above 10 disconnects, otherwise
     * one reconnect runs 5 seconds later. Example: count 11 makes the next call disconnect without
     * retrying.
     */
    public void repeatConnect(String mac) {
        if (!connectRecord.containsKey(mac)) {
            LogUtils.e("repeatConnect>>不存在连接记录，则不进行重连");
            disconnect(mac);
            return;
        }
        if (connectRecord.containsKey(mac) && connectRecord.get(mac) > 10) {
            LogUtils.e("repeatConnect>>超过最大连接次数");
            disconnect(mac);
            return;
        }
        LogUtils.e("repeatConnect>>重新连接");
        // Any earlier delayed reconnect is disposed first so at most one is pending per device.
        mDeviceInfoMaps.get(mac).closeObserver();
        // delay runs on RxJava's computation scheduler by default, so connect is called off the
        // main thread.
        mDeviceInfoMaps.get(mac).reConnectObserver = Observable.just(mac).delay(5, TimeUnit.SECONDS).subscribe(mac1 -> {
            // The entry may be gone because disconnect ran during the wait; in that case the retry
            // is abandoned.
            if (!mDeviceInfoMaps.containsKey(mac1)) {
                disconnect(mac1);
                return;
            }
            // connect adds one to the counter. A failure does nothing here, so the raised count
            // carries into the next repeatConnect call.
            connect(mac1, new IConnectCallback() {
                @Override
                public void onConnectSuccess(String mac) {
                    // A link that succeeds after its entry was removed is torn down at once.
                    if (!mDeviceInfoMaps.containsKey(mac)) {
                        LogUtils.e("repeatConnect>>不存在连接记录，则直接断开");
                        disconnect(mac);
                    }
                }

                @Override
                public void onConnectFailure(String mac) {

                }
            });
        });
    }

    /**
     * Lists bonded devices that report isConnected. It returns an empty list when the reflective
     * calls fail or the adapter state is anything other than STATE_CONNECTED.
     */
    public List<BluetoothDevice> getConnectDevList() {
        List<BluetoothDevice> lists = new ArrayList<>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // getConnectionState and isConnected are hidden methods reached by reflection. An
            // exception inside the loop ends it and keeps the devices already added.
            Method getConnectionStateMethod = BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
            getConnectionStateMethod.setAccessible(true);
            int state = (int) getConnectionStateMethod.invoke(bluetoothAdapter);
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Log.i("BLUETOOTH", "BluetoothAdapter.STATE_CONNECTED");
                //得到已经绑定的蓝牙设备
                Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
                Log.i("BLUETOOTH", "devices:" + devices.size());
                for (BluetoothDevice device : devices) {
                    //得到每一个设备对应的连接状态
                    Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    isConnectedMethod.setAccessible(true);
                    boolean isConnected = (boolean) isConnectedMethod.invoke(device);
                    //连接状态为true则为连接上状态，说明是已经配对并且连接的设备
                    if (isConnected) {
                        Log.i("BLUETOOTH", "connected:" + device.getName());
                        lists.add(device);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lists;
    }

    /**
     * First runs the all-devices pass, which can show a toast, then logs the battery level of
     * mConnectDev. The level is only logged, never returned.
     */
    public void getBluetoothDeviceBattery() {
        getBluetoothDeviceBatter();
        if (mConnectDev == null) {
            return;
        }
        try {
            BluetoothDevice obj = mConnectDev;
            Method getBatteryLevelMethod = obj.getClass().getDeclaredMethod("getBatteryLevel");
            // 调用getBatteryLevel方法返回int型电量值
            int battery = (int) getBatteryLevelMethod.invoke(obj);
            // A level of 0 or below is not logged.
            if (obj != null && battery > 0) {
                LogUtils.d(obj.getName() + "    电量:  " + battery);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Logs the battery of each bonded device that reports a level above 0 and isConnected.
     * getBatteryLevel is read through reflection for every bonded device, connected or not.
     */
    public void getBluetoothDeviceBatter() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            //先利用getConnectionState判断蓝牙是否已连接
            Method getConnectionStateMethod = BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
            getConnectionStateMethod.setAccessible(true);
            int state = (int) getConnectionStateMethod.invoke(bluetoothAdapter);
            // 当前有已经连接上的蓝牙设备
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                // 得到全部绑定的蓝牙设备
                Set<BluetoothDevice> boundDevices = bluetoothAdapter.getBondedDevices();
                for (BluetoothDevice obj : boundDevices) {
                    // 获取方法Method方法
                    Method getBatteryLevelMethod = obj.getClass().getDeclaredMethod("getBatteryLevel");
                    Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    getBatteryLevelMethod.setAccessible(true);
                    isConnectedMethod.setAccessible(true);
                    boolean isConnected = (boolean) isConnectedMethod.invoke(obj);
                    // 调用getBatteryLevel方法返回int型电量值
                    int battery = (int) getBatteryLevelMethod.invoke(obj);
                    if (obj != null && battery > 0 && isConnected) {
                        LogUtils.d(obj.getName() + "    电量:  " + battery);
                    }
                }
            } else {
                // Shown whenever the adapter state read above is not STATE_CONNECTED, including when
                // Bluetooth is off.
                ToastUtils.showLong("No Connected Bluetooth Devices Found");
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }


    @SuppressLint("MissingPermission")
    private void connectDevice(String mac) {
        // A failure here clears the stored callback after calling it, matching MainHandler.
        BluetoothDevice remoteDev = mBleAdapter.getRemoteDevice(mac);
        if (remoteDev == null) {
            if (getDeviceInfo(mac).connectCallback != null) {
                getDeviceInfo(mac).connectCallback.onConnectFailure(mac);
                getDeviceInfo(mac).connectCallback = null;
            }
            return;
        }
        // Creating ConnectThread posts MSG_MAIN_CONNECT_START from the calling thread; the pool
        // then runs its run method as a plain Runnable.
        mThreadPool.execute(new ConnectThread(remoteDev, mMainHandler, this));
    }


    /**
     * Creates an empty entry if mac has none.
     */
    public void unRegisterConnectStateListener(String mac) {
        getDeviceInfo(mac).connectStateListener = null;
    }

    /**
     * Holds the manager weakly and drops messages once it is collected. Each getDeviceInfo call
     * here adds an entry for an unknown MAC, so a message arriving after disconnect re-adds one.
     */
    private static class MainHandler extends Handler {
        private WeakReference<SPPManager> sppManager;

        public MainHandler(SPPManager sppManager, Looper looper) {
            super(looper);
            this.sppManager = new WeakReference<>(sppManager);
        }

        public boolean isMainThread() {
            return Looper.getMainLooper() == Looper.myLooper();
        }

        @SuppressLint("MissingPermission")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtils.e("MainHandler...." + msg.what + " 是否为主线程" + isMainThread());
            SPPManager manager = sppManager.get();
            if (manager == null) {
                return;
            }
            switch (msg.what) {
                // Cancels adapter discovery when the timeout message arrives; stopSearch removes
                // any such message that is still pending.
                case MSG_MAIN_SEARCH_TIME_OUT: {
                    manager.mBleAdapter.cancelDiscovery();
                    break;
                }
                case MSG_MAIN_CONNECT_START: {
                    String mac = (String) msg.obj;
                    // Counts each connection attempt; the success case resets it to 0.
                    manager.getDeviceInfo(mac).reConnectCount++;
                    break;
                }
                case MSG_MAIN_CONNECT_SUCCESS: {
                    String mac = (String) msg.obj;
                    // The one-shot callback runs first, then the lasting state listener is told 1.
                    if (manager.getDeviceInfo(mac).connectCallback != null) {
                        manager.getDeviceInfo(mac).connectCallback.onConnectSuccess(mac);
                        manager.getDeviceInfo(mac).connectCallback = null;
                    }
                    manager.getDeviceInfo(mac).reConnectCount = 0;
                    //回调connect
                    if (manager.getDeviceInfo(mac).connectStateListener != null)
                        manager.getDeviceInfo(mac).connectStateListener.onConnectChange(mac, 1);
                    break;
                }
                case MSG_MAIN_CONNECT_FAILURE: {
                    String mac = (String) msg.obj;
                    // Only the one-shot callback hears of a failed socket; the state listener gets
                    // no 0 here.
                    if (manager.getDeviceInfo(mac).connectCallback != null) {
                        manager.getDeviceInfo(mac).connectCallback.onConnectFailure(mac);
                        manager.getDeviceInfo(mac).connectCallback = null;
                    }
                    break;
                }
                case MSG_MAIN_CONNECT_DISCONNECT:
                    String mac = (String) msg.obj;
                    // The listener hears 0 before the socket is closed.
                    ISPPConnectStateListener listener = manager.getDeviceInfo(mac).connectStateListener;
                    if (listener != null) {
                        listener.onConnectChange(mac, 0);
                    }
                    try {
                        // The catch also covers a socket that is already null.
                        manager.getDeviceInfo(mac).btSocket.close();
                        manager.getDeviceInfo(mac).btSocket = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_MAIN_DATA_NOTIFY:
                    NotifyData notifyData = (NotifyData) msg.obj;
                    // Nothing happens when no notify listener is set; the bytes are dropped.
                    if (manager.getDeviceInfo(notifyData.mac).notifyListener != null)
                        manager.getDeviceInfo(notifyData.mac).notifyListener.onNotifyResponse(notifyData.mac, notifyData.data);
                    break;
            }
        }
    }

    /**
     * Carries the MAC with the bytes because one handler serves every device.
     */
    private static class NotifyData {
        String mac;
        byte[] data;
    }

    /**
     * Opens one RFCOMM link and then reads from it in the same thread until the link fails,
     * posting each event to the handler.
     */
    @SuppressLint("MissingPermission")
    private static class ConnectThread extends Thread {
        private BluetoothSocket btSocket;
        private BluetoothDevice device;
        private Handler handler;
        private SPPManager sppManager;


        /**
         * The start message is sent here, on the thread that builds the object, before run begins.
         */
        public ConnectThread(BluetoothDevice device, Handler handler, SPPManager sppManager) {
            this.device = device;
            this.sppManager = sppManager;
            this.handler = handler;
            Message message = new Message();
            message.what = MSG_MAIN_CONNECT_START;
            message.arg1 = 1;
            message.obj = device.getAddress();
            handler.sendMessage(message);
        }

        @Override
        public void run() {
            try {
                LogUtils.e("开始连接....");
                // connect blocks until the link is up or throws IOException, which leads to the
                // failure path below.
                btSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00008876-0000-1000-8000-00805F9B34FB"));
                btSocket.connect();
                LogUtils.e("连接成功....");
                // A working socket resets the attempt count, so later retries start from 0 again.
                sppManager.connectRecord.put(device.getAddress(), 0);
                Message msg = new Message();
                msg.what = MSG_MAIN_CONNECT_SUCCESS;
                msg.arg1 = 1;
                msg.obj = device.getAddress();
                // Socket and stream are stored before success is posted, so the success callback
                // can write at once.
                sppManager.getDeviceInfo(device.getAddress()).btSocket = btSocket;
                sppManager.getDeviceInfo(device.getAddress()).outputStream = btSocket.getOutputStream();
                handler.sendMessage(msg);
                InputStream inputStream = btSocket.getInputStream();
                while (true) {
                    // Each read fills at most 20 bytes; a read returning 0 or -1 posts nothing.
                    byte[] buffer = new byte[20];
                    try {
                        int size = inputStream.read(buffer);
                        LogUtils.e("inputStream>>size=" + size + "  buffer=" + ConvertUtils.bytes2HexString(buffer));
                        if (size > 0) {
                            Message message = new Message();
                            message.what = MSG_MAIN_DATA_NOTIFY;
                            NotifyData notifyData = new NotifyData();
                            // The listener gets only the size bytes this read filled.
                            notifyData.data = Arrays.copyOf(buffer, size);
                            notifyData.mac = device.getAddress();
                            message.obj = notifyData;
                            handler.sendMessage(message);
                        }
                    } catch (IOException e) {
                        LogUtils.e(device.getAddress() + " 蓝牙已断开连接...");
                        Message msg2 = new Message();
                        msg2.what = MSG_MAIN_CONNECT_DISCONNECT;
                        msg2.obj = device.getAddress();
                        handler.sendMessage(msg2);
                        LogUtils.e(device.getAddress() + " 蓝牙连接结束...");
                        return;
                    }
                }

            } catch (IOException e) {
                // The socket is closed before failure is posted; nothing was stored in DeviceInfo
                // on this path.
                e.printStackTrace();
                try {
                    if (btSocket != null) btSocket.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
                Message msg = new Message();
                msg.arg1 = 0;
                msg.what = MSG_MAIN_CONNECT_FAILURE;
                msg.obj = device.getAddress();
                handler.sendMessage(msg);
            }
        }
    }

    private DeviceInfo getDeviceInfo(String mac) {
        // The class-level lock makes check-and-insert atomic, so two threads cannot create two
        // entries for one MAC. getInstance shares this lock.
        synchronized (SPPManager.class) {
            DeviceInfo deviceInfo = null;
            if (mDeviceInfoMaps.containsKey(mac)) {
                deviceInfo = mDeviceInfoMaps.get(mac);
            } else {
                deviceInfo = new DeviceInfo();
                mDeviceInfoMaps.put(mac, deviceInfo);
            }
            return deviceInfo;
        }
    }

    /**
     * Returns true once the write is queued, not once it is sent. A write IOException is only
     * logged, and the caller never hears of it.
     */
    public boolean writeData(String mac, byte[] data) {
        if (getDeviceInfo(mac).btSocket == null) {
            LogUtils.e("spp写入失败》》btSocket==null");
            return false;
        }
        if (getDeviceInfo(mac).outputStream == null) {
            LogUtils.e("spp写入失败》》outputStream==null");
            return false;
        }
        LogUtils.e("spp开始写入>>>");
        mThreadPool.execute(() -> {
            try {
                // The stream is read again inside the task, so it uses whatever stream the entry
                // holds when the task runs.
                OutputStream stream = getDeviceInfo(mac).outputStream;
                stream.write(data);
                stream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        return true;
    }


    /**
     * Toast must be shown on the main thread, so the work is posted there when called from
     * elsewhere.
     */
    private void showToast(final String msg) {
        runOnMainThread(new Runnable() {
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void runOnMainThread(Runnable runnable) {
        // Runs at once when already on the main looper; otherwise posts through the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    public void clearThreadPool() {
    }

    public class MyBtSearchReceiver extends BroadcastReceiver {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.e("onReceive  " + action);
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                LogUtils.e("开始搜索 ...");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                LogUtils.e("搜索结束");
                // The end of discovery goes through stopSearch, which also removes a pending
                // timeout message.
                stopSearch();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            }
        }
    }

    /**
     * Gets bond changes for every device, not only ones passed to connect. BOND_NONE fails and
     * clears the stored callback, and BOND_BONDED starts connectDevice, which reuses the callback
     * connect stored.
     */
    public class MyBtBindReceiver extends BroadcastReceiver {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice remoteDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondstate = remoteDev.getBondState();
                switch (bondstate) {
                    // Bonding failed or was refused: no connection is made.
                    case BluetoothDevice.BOND_NONE:
                        // Bonding failed or was refused; the waiting connect is told of the
                        // failure and its callback is cleared.
                        if (getDeviceInfo(remoteDev.getAddress()).connectCallback != null) {
                            getDeviceInfo(remoteDev.getAddress()).connectCallback.onConnectFailure(remoteDev.getAddress());
                            getDeviceInfo(remoteDev.getAddress()).connectCallback = null;
                        }
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        connectDevice(remoteDev.getAddress());
                        break;
                }
            }

        }
    }
}
