/*
 * Scans for, connects, authenticates and commands a group of Bluetooth devices that make up one
 * IControl, using BLE through a lazily created BluetoothClient for DEVICE_TYPE_LE devices and
 * SPPManager for all other devices. Scan hits are filtered and de-duplicated into mSearchList.
 * connectControl merges the control's devices into mConnectStateList, connects each one, and
 * counts finished attempts in mConnectFlag, so IConnectCallBack.onComplete fires when the count
 * matches the list size. startAuthentication sends an 8-byte random challenge to one connected
 * device, and the notify listeners route replies to onCRCResult, which accepts, resends (up to
 * three sends) or disconnects. Control and color commands are framed as a header byte, fields and
 * a one-byte additive checksum, logged newest-first in mLogList, and written to every device of
 * the current mControl.
 */
package com.teltavo.ble.coolmotor.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.util.Log
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener
import com.inuker.bluetooth.library.connect.options.BleConnectOptions
import com.inuker.bluetooth.library.connect.response.BleConnectResponse
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.inuker.bluetooth.library.model.BleGattProfile
import com.inuker.bluetooth.library.search.SearchRequest
import com.inuker.bluetooth.library.search.SearchResult
import com.inuker.bluetooth.library.search.response.SearchResponse
import com.teltavo.ble.coolmotor.base.BaseApplication
import com.teltavo.ble.coolmotor.entity.ConnectEvent
import com.teltavo.ble.coolmotor.entity.CtrlInfoBean
import com.teltavo.ble.coolmotor.entity.DeviceBean
import com.teltavo.ble.coolmotor.entity.GroupBean
import com.teltavo.ble.coolmotor.entity.IControl
import com.teltavo.ble.coolmotor.entity.ModelEntity
import com.teltavo.ble.coolmotor.ui.ControlActivity
import com.teltavo.ble.coolmotor.ui.event.MyConnectEvent
import com.teltavo.ble.coolmotor.util.BusProvider
import com.teltavo.ble.coolmotor.util.CommonUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.experimental.and
import kotlin.experimental.xor

class ControlUtil {

    companion object {
        /**
         * Duration passed to each search pass of the SearchRequest; the second builder argument
         * sets the number of passes.
         */
        const val SEARCH_TIME = 5000

        /**
         * Shared singleton
         */
        @get:JvmName("sharedInstance")
        val instance: ControlUtil by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ControlUtil()
        }

        /**
         * Returns the same lazily built object as instance, so Kotlin callers and Java callers
         * using sharedInstance share all connection, search and authentication state.
         */
        fun getInstance() = instance

        /**
         * Service and characteristic used both for enabling notifications and for writeNoRsp, so
         * every BLE command and reply goes through this one characteristic.
         */
        val UUID_SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805F9B34fB")
        val UUID_FFEE = UUID.fromString("0000ffEE-0000-1000-8000-00805F9B34fB")

    }

    /**
     * Number of connect attempts finished since the last connectControl call; checkConnectComplete
     * compares it with mConnectStateList.size.
     */
    @Volatile
    private var mConnectFlag = 0
    /**
     * Control whose devices receive every frame from writeData; while it is null, frames are only
     * logged.
     */
    private var mControl: IControl? = null
    /**
     * MAC addresses accepted in the current scan; it is cleared on each search start and used to
     * report each device only once.
     */
    private var mSearchList = mutableListOf<String>()
    /**
     * Devices whose connect attempts are being counted, matched by MAC; connectControl drops the
     * devices that left the control and adds the new ones.
     */
    private var mConnectStateList = mutableListOf<DeviceBean>()
    /**
     * Created on first use by getBleManager; read it only through that method.
     */
    private lateinit var mClient: BluetoothClient

    /**
     * Does nothing on hardware without BLE support.
     */
    fun openBle() {
        if (getBleManager().isBleSupported) {
            getBleManager().openBluetooth()
        }
    }

    /**
     * The mode picks which radios are searched and in what order; for example, BOTH_BEL runs two
     * LE passes, then one classic pass. Any other mode builds a request with no search tasks, and
     * SearchMode.getTypes later limits which device types are accepted.
     */
    fun scanDevice(searchMode: SearchMode, callBack: ISearchCallBack) {
        val builder = SearchRequest.Builder()
        when (searchMode) {
            SearchMode.BOTH_BEL -> {
                builder.searchBluetoothLeDevice(SEARCH_TIME, 2)
                    .searchBluetoothClassicDevice(SEARCH_TIME, 1)
            }
            SearchMode.BOTH_SPP -> {
                builder.searchBluetoothClassicDevice(SEARCH_TIME, 2)
                    .searchBluetoothLeDevice(SEARCH_TIME, 1)
            }
            SearchMode.ONLY_BLE -> {
                builder.searchBluetoothLeDevice(SEARCH_TIME, 2)
            }
            SearchMode.ONLY_SPP -> {
                builder.searchBluetoothClassicDevice(SEARCH_TIME, 2)
            }
            else -> {
            }
        }
        // Shows the product's name filter as JSON so the user can see which names will pass.
        ToastUtils.showLong("过滤名称：${GsonUtils.toJson(BaseApplication.product.deviceName)}")
        getBleManager().search(builder.build(), object : SearchResponse {
            override fun onSearchStarted() {
                // Clearing here makes the de-duplication below apply per scan, not across scans.
                mSearchList.clear()
                callBack.onSearchStart()
            }

            override fun onDeviceFounded(device: SearchResult) {
                if (device.address == null) {
                    return
                }
                // Drops any result whose RSSI is zero or positive; a reading such as -60 passes.
                if (device.rssi > -1) {
                    return
                }

                // Drops devices whose advertised name is the literal text NULL.
                if (device.name == "NULL") {
                    return
                }

                // Only accept the device types of the chosen search mode
                val type: Int? = searchMode.getTypes().firstOrNull {
                    it == (device.device.type)
                }
                // A device type missing from the mode's list is logged and ignored, so, for
                // example, classic devices never show up in ONLY_BLE.
                if (type == null) {
                    LogUtils.w(
                        "不匹配类型 name${device.name} mac=" +
                                "${device.address} type=${device.device.type}"
                    )
                    return
                }

                // A MAC already reported in this scan is skipped before the name check.
                if (mSearchList.contains(device.address)) {
                    return
                }
                // Filter by the product's device names
                val name: String? = BaseApplication.product.deviceName.firstOrNull {
                    device.name.contains(it)
                }
                // Only devices that pass every filter are recorded in mSearchList and handed to
                // the caller.
                if (name != null) {
                    LogUtils.e(
                        "onDeviceFounded name${device.name} mac=" +
                                "${device.address} type=${device.device.type}"
                    )
                    mSearchList.add(device.address)
                    callBack.onSearchDevResult(device)
                }
            }

            // A scan that ends on its own reports false; onSearchCanceled reports true.
            override fun onSearchStopped() {
                callBack.onSearchStopped(false)
            }

            override fun onSearchCanceled() {
                callBack.onSearchStopped(true)
            }
        })
    }

    fun stopScan() {
        getBleManager().stopSearch()
    }

    /**
     * The scan is stopped first, and the counter and control are reset before any callback of the
     * new round can call checkConnectComplete.
     */
    fun connectControl(control: IControl, callBack: IConnectCallBack) {
        stopScan()
        mConnectFlag = 0
        mControl = control

        // Disconnect devices that are not part of the new control
        val list = mutableListOf<DeviceBean>()
        // Iterates over a copy because disconnect removes entries from mConnectStateList, which
        // would break an iteration over the live list.
        list.addAll(mConnectStateList)
        list.forEach { device ->
            val d = mControl?.deviceList?.firstOrNull {
                it.mac == device.mac
            }
            if (d == null) {
                disconnect(device)
            }
        }

        // For example, a tracked list [A, B] and a new control [B, C] leave [B, C], so onComplete
        // waits for two finished attempts.
        mControl?.deviceList?.forEach {
            if (mConnectStateList.firstOrNull { d -> d.mac == it.mac } == null) {
                mConnectStateList.add(it)
            }
        }

        mControl?.deviceList?.forEach {
            // An already connected device counts as finished at once and is not reconnected;
            // because checkConnectComplete runs before onConnectState here, the last such device
            // can see onComplete before its own state report.
            if (getConnectState(it) == BluetoothProfile.STATE_CONNECTED) {
                checkConnectComplete(callBack)
                callBack.onConnectState(it.mac, true)
                return@forEach
            }
            // A model of DEVICE_TYPE_LE goes over the BluetoothClient; any other model goes
            // through SPPManager.
            if (it.model == BluetoothDevice.DEVICE_TYPE_LE) {
                getBleManager().connect(it.mac, getConnectOptions(), object : BleConnectResponse {
                    // A response for a device that was dropped from the control meanwhile is only
                    // logged and is not counted.
                    override fun onResponse(code: Int, data: BleGattProfile?) {
                        // Ignore responses for devices that no longer belong to the control
                        val d = mControl?.deviceList?.firstOrNull { d -> d.mac == it.mac }
                        if (d == null) {
                            LogUtils.e("不是当前>>" + it.mac)
                            return
                        }
                        if (code == 0) {
                            Log.e("TAG", "onResponse:连接成功！！？ ")
                            // On success (code 0), notifications are enabled so authentication
                            // replies reach mBleNotify, and the status listener is registered so a
                            // later link loss starts reConnectDevice.
                            BusProvider.getBus().post(MyConnectEvent(true))
                            getBleManager().notify(it.mac, UUID_SERVICE, UUID_FFEE, mBleNotify)
                            getBleManager().registerConnectStatusListener(
                                it.mac,
                                mBleConnectStatusListener
                            )
                            callBack.onConnectState(it.mac, true)
                        } else {
                            // The failed attempt is reported and still counted below, while
                            // reConnectDevice starts a separate attempt that never touches the
                            // counter or this callback.
                            callBack.onConnectState(it.mac, false)
                            reConnectDevice(it)
                        }
                        checkConnectComplete(callBack)
                    }
                })
            } else {
                // SPP success attaches mSppNotify and mSppConnectStateListener; failure is counted
                // before the reconnect starts.
                SPPManager.getInstance().connect(it.mac, object : SPPManager.IConnectCallback {
                    override fun onConnectFailure(mac: String?) {
                        callBack.onConnectState(it.mac, false)
                        checkConnectComplete(callBack)
                        reConnectDevice(it)
                    }

                    override fun onConnectSuccess(mac: String?) {
                        BusProvider.getBus().post(MyConnectEvent(true))
                        SPPManager.getInstance().addNotify(mac, mSppNotify)
                        SPPManager.getInstance().addConnectState(mac, mSppConnectStateListener)

                        callBack.onConnectState(it.mac, true)
                        checkConnectComplete(callBack)
                    }
                })
            }
        }
    }

    /**
     * Connects every device of the control, also those already connected
     */
    fun connectControlFinal(control: IControl, callBack: IConnectCallBack) {
        stopScan()
        mConnectFlag = 0
        mControl = control
        // Disconnect devices that are not part of the new control
        val list = mutableListOf<DeviceBean>()
        list.addAll(mConnectStateList)
        list.forEach { device ->
            val d = mControl?.deviceList?.firstOrNull {
                it.mac == device.mac
            }
            if (d == null) {
                disconnect(device)
            }
        }

        mControl?.deviceList?.forEach {
            if (mConnectStateList.firstOrNull { d -> d.mac == it.mac } == null) {
                mConnectStateList.add(it)
            }
        }

        // Unlike connectControl, every device is connected again even if it is already up, and no
        // MyConnectEvent is posted.
        mControl?.deviceList?.forEach {
            if (it.model == BluetoothDevice.DEVICE_TYPE_LE) {
                getBleManager().connect(it.mac, getConnectOptions(), object : BleConnectResponse {
                    override fun onResponse(code: Int, data: BleGattProfile?) {
                        // Ignore responses for devices that no longer belong to the control
                        val d = mControl?.deviceList?.firstOrNull { d -> d.mac == it.mac }
                        if (d == null) {
                            LogUtils.e("不是当前>>" + it.mac)
                            return
                        }
                        if (code == 0) {
                            Log.e("TAG", "onResponse:连接成功！！？ ")
                            getBleManager().notify(it.mac, UUID_SERVICE, UUID_FFEE, mBleNotify)
                            getBleManager().registerConnectStatusListener(
                                it.mac,
                                mBleConnectStatusListener
                            )
                            callBack.onConnectState(it.mac, true)
                        } else {
                            callBack.onConnectState(it.mac, false)
                            reConnectDevice(it)
                        }
                        checkConnectComplete(callBack)
                    }
                })
            } else {
                SPPManager.getInstance().connect(it.mac, object : SPPManager.IConnectCallback {
                    override fun onConnectFailure(mac: String?) {
                        callBack.onConnectState(it.mac, false)
                        checkConnectComplete(callBack)
                        reConnectDevice(it)
                    }

                    override fun onConnectSuccess(mac: String?) {
                        SPPManager.getInstance().addNotify(mac, mSppNotify)
                        SPPManager.getInstance().addConnectState(mac, mSppConnectStateListener)

                        callBack.onConnectState(it.mac, true)
                        checkConnectComplete(callBack)
                    }
                })
            }
        }
    }

    fun disconnect(device: DeviceBean) {
        // The status listener is removed before disconnecting, so this deliberate disconnect does
        // not reach mBleConnectStatusListener, which would call reConnectDevice while the device
        // still belongs to mControl.
        if (device.model == BluetoothDevice.DEVICE_TYPE_LE) {
            getBleManager().unnotify(
                device.mac,
                UUID_SERVICE,
                UUID_FFEE,
                object : BleUnnotifyResponse {
                    override fun onResponse(code: Int) {
                    }
                })
            getBleManager().unregisterConnectStatusListener(device.mac, mBleConnectStatusListener)
            getBleManager().disconnect(device.mac)
        } else {
            // Closes the socket and drops its listeners.
            SPPManager.getInstance().disconnect(device.mac)
        }

        // Once removed, the device no longer counts in getConnectCount or in the onComplete size
        // check.
        val d = mConnectStateList.firstOrNull { it.mac == device.mac }
        if (d != null) {
            mConnectStateList.remove(d)
        }

        // A control whose key equals this device's key is cleared, after which writeData sends
        // nothing.
        if (mControl?.key == device.key) {
            mControl = null
        }
    }

    /**
     * Disconnects each member; a ConnectEvent is posted only when the group was the current
     * control.
     */
    fun disconnect(group: GroupBean) {
        group.deviceList?.forEach {
            disconnect(it)
        }

        if (mControl?.key == group.key) {
            mControl = null
            BusProvider.getBus().post(ConnectEvent())
        }
    }


    /**
     * Connection status of the device, STATE_CONNECTED when connected; SPP devices as SPPManager sees them
     */
    fun getConnectState(device: DeviceBean): Int {
        // BLE devices return the client's status value; SPP devices are reduced to STATE_CONNECTED
        // or STATE_DISCONNECTED.
        if (device.model == BluetoothDevice.DEVICE_TYPE_LE) {
            return getBleManager().getConnectStatus(device.mac)
        }
        return if (SPPManager.getInstance().isConnect(device.mac)) BluetoothProfile.STATE_CONNECTED
        else BluetoothProfile.STATE_DISCONNECTED
    }




    /**
     * Each BLE connect tries up to 3 times with an 8000 ms timeout, and service discovery tries up
     * to 2 times with 5000 ms each.
     */
    private fun getConnectOptions(): BleConnectOptions {
        return BleConnectOptions.Builder().setConnectRetry(3).setConnectTimeout(8000)
                .setServiceDiscoverRetry(2)
                .setServiceDiscoverTimeout(5000).build()
    }

    /**
     * Counts a finished connect attempt and reports once all devices are done
     */
    private fun checkConnectComplete(callBack: IConnectCallBack) {
        // A ConnectEvent is posted on every finished attempt, not only when all are done.
        BusProvider.getBus().post(ConnectEvent())
        // Completion needs an exact match: with two tracked devices, the first call makes the
        // count 1 and reports nothing, and the second makes it 2 and calls onComplete.
        mConnectFlag++
        if (mConnectStateList.size == mConnectFlag) {
            // The success list comes from live connection states at that moment, not from the
            // per-device results reported earlier.
            val list = mutableListOf<String>()
            mConnectStateList.forEach {
                if (getConnectState(it) == BluetoothProfile.STATE_CONNECTED) {
                    list.add(it.mac)
                }
            }
            callBack.onComplete(list)
        }
    }

    fun startAuthentication() {
        // Only the first connected device of the control is challenged; when none is connected,
        // nothing is sent.
        val list = mControl?.deviceList
        // Authenticate with the first connected device
        val device = list?.firstOrNull {
            getConnectState(it) == BluetoothProfile.STATE_CONNECTED
        }

        if (device != null) {
            // reset disposes of any retry timer left from an earlier run and zeroes the send count
            // before the new challenge.
            mCrcInfo.reset()
            mCrcInfo.crcDeviceBean = device
            sendAuthenticationCMD()
        }

    }

    /**
     * Sends the challenge and retries every 3 seconds until answered
     */
    private fun sendAuthenticationCMD() {
        val device = mCrcInfo.crcDeviceBean
        if (device == null) {
            return
        }
        // A new 8-byte challenge is drawn for every send, including retries, so each reply is
        // checked against the latest one.
        val rand = ByteArray(8).also { SecureRandom().nextBytes(it) }

        // 0xFF header, challenge bytes, checksum
        val data = ArrayList<Byte>()
        // The frame is 10 bytes: 0xFF, the 8 random bytes, then getCheckCode over those nine.
        data.add(0xff.toByte())
        data.addAll(rand.toTypedArray())

        val sum = getCheckCode(data)
        data.add(sum)

        // Kept for onCRCResult, which checks the reply against these bytes.
        mCrcInfo.randArray = rand
        mCrcInfo.crcDeviceBean = device
        // The count includes this send: after the third send the timer sees 3 and disconnects
        // instead of retrying.
        mCrcInfo.crcCount++
        mCrcInfo.crcDisposable?.dispose()
        // Disposing of the old timer keeps only one pending retry; a matching reply calls reset,
        // which cancels it, and the check runs on the main thread.
        mCrcInfo.crcDisposable = Observable.just(0).delay(3, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                if (mCrcInfo.crcCount < 3) {
                    sendAuthenticationCMD()
                } else {
                    mCrcInfo.crcDeviceBean?.let {
                        disconnect(it)
                        mCrcInfo.reset()
                    }
                }
            }
        val byteArray = data.toByteArray()
        LogUtils.w("sendAuthenticationCMD=" + ConvertUtils.bytes2HexString(byteArray))
        // Newest entries go first in the log list.
        mLogList.add(0, ConvertUtils.bytes2HexString(byteArray))
        if (device.model == BluetoothDevice.DEVICE_TYPE_LE) {
            getBleManager().writeNoRsp(device.mac,
                UUID_SERVICE,
                UUID_FFEE,
                byteArray,
                object : BleWriteResponse {
                    override fun onResponse(code: Int) {
                    }
                })
        } else {
            SPPManager.getInstance().writeData(device.mac, byteArray)
        }
    }


    /**
     * Takes the on/off value from ControlActivity.mOnOff and discards the returned frame.
     */
    fun sendCtl(ctlInfo: CtrlInfoBean) {
        val onOff = getOnOff()
        sendCtl(ctlInfo, onOff)
    }

    /**
     * Builds and sends the 0xF0 control command
     */
    fun sendCtl(ctlInfo: CtrlInfoBean, onOff: Int): ByteArray {
        // The frame is 8 bytes: 0xF0, onOff, transition time high and low bytes, lightness,
        // strokes, saveTag, checksum; transitionTime 300 (0x012C) gives 0x01, 0x2C.
        val data = ArrayList<Byte>()
        data.add(0xf0.toByte())
        data.add(onOff.toByte())
        val time = ctlInfo.transitionTime
        data.add(((time and 0xff00) shr 8).toByte())
        data.add((time and 0xff).toByte())

        // toByte keeps only the low 8 bits, so values above 255 wrap; for example, 300 becomes
        // 0x2C.
        data.add(ctlInfo.lightness.toByte())
        data.add(ctlInfo.strokes.toByte())

        data.add(ctlInfo.saveTag.toByte())
        val verify = getCheckCode(data)
        data.add(verify)
        writeData(data)

        Log.e("sendCtl", "sendCtl=" + ctlInfo.toString() + " onOff=" + onOff)
        // The settings are stored only when isSave is set, and only after the frame has been
        // written.
        if (ctlInfo.isSave) {
            CommonUtil.saveCtlBean(ctlInfo)
        }
        return data.toByteArray()
    }

    fun sendColor(ctlInfo: CtrlInfoBean) {
        val onOff = getOnOff()
        sendColor(ctlInfo, onOff)
    }

    /**
     * Sends a single color followed by an F1 command
     */
    fun sendColor(ctlInfo: CtrlInfoBean, onOff: Int) {
        // One color yields an F2 frame whose remaining five color slots are zero.
        sendCMDColor(mutableListOf<Int>(ctlInfo.color))
        LogUtils.e("sendColor-F1=" + ctlInfo.toString())
        // A bgColor of -1 is written as the bytes FF FF FF by addColorByte.
        sendCMDF1(
            model = 13, direct = 0, onOff = onOff,
            transitionTime = ctlInfo.transitionTime, light = ctlInfo.lightness, stroke = ctlInfo.strokes,
            colorCount = 1, bgColor = -1
        )
    }

    fun sendModel(model: ModelEntity) {
        val onOff = getOnOff()
        val colors = model.colors
        // The F2/F3 color frames are written before the F1 frame that carries the color count.
        sendCMDColor(colors)
        with(model) {
            sendCMDF1(
                model.model, direction, onOff, transitionTime, lightness, strokes,
                colors.size, bgColorInt,
            )
        }
    }


    private fun sendCMDF1(
        model: Int, direct: Int, onOff: Int, transitionTime: Int, light: Int,
        stroke: Int, colorCount: Int, bgColor: Int
    ) {
        // The frame is 13 bytes: 0xF1, model, direction, onOff, time high and low bytes, light,
        // stroke, color count, background R, G, B, checksum.
        val data = ArrayList<Byte>()
        data.add(0xf1.toByte())
        data.add(model.toByte())
        data.add(direct.toByte())
        data.add(onOff.toByte())
        data.add((transitionTime and 0xff00 shr 8).toByte())
        data.add((transitionTime and 0xff).toByte())

        data.add(light.toByte())
        data.add(stroke.toByte())
        data.add(colorCount.toByte())
        addColorByte(data, bgColor)

        val comp = getCheckCode(data)
        data.add(comp)
        writeData(data)
    }

    /**
     * Sends the 7th color as 0xF3 and the first six colors as 0xF2
     */
    private fun sendCMDColor(colorList: List<Int>) {
        // The F3 frame is sent only when there are exactly seven colors, and it is written before
        // the F2 frame.
        if (colorList.size == 7) {
            val data = ArrayList<Byte>()
            data.add(0xF3.toByte())
            addColorByte(data, colorList[6])
            data.add(getCheckCode(data))
            writeData(data)
        }
        // The F2 frame is always 20 bytes (header, six RGB slots, checksum); with two colors,
        // slots 3 to 6 are zeros.
        val data = ArrayList<Byte>()
        data.add(0xF2.toByte())
        for (i in 0 until 6) {
            if (colorList.size > i) {
                addColorByte(data, colorList[i])
            } else {
                with(data) {
                    add(0.toByte())
                    add(0.toByte())
                    add(0.toByte())
                }
            }
        }
        data.add(getCheckCode(data))
        writeData(data)
    }

    private fun addColorByte(byteData: ArrayList<Byte>, color: Int) {
        Log.e("TAG", "addColorByte: 颜色RGB顺序修改的方法在这里")
        // Writes red, green, blue from the high byte down and ignores alpha, so 0x12AB34 becomes
        // 0x12, 0xAB, 0x34.
        byteData.add((color and 0xff0000 shr 16 and 0xff).toByte())
        byteData.add((color and 0x00ff00 shr 8 and 0xff).toByte())
        byteData.add((color and 0x0000ff and 0xff).toByte())
    }

    private fun writeData(byteData: ArrayList<Byte>) {
        val byteArray = byteData.toByteArray()
        LogUtils.e("writeData=" + ConvertUtils.bytes2HexString(byteArray))
        mLogList.add(0, ConvertUtils.bytes2HexString(byteArray))

        // The frame is logged even when there is no control, but it is only sent when there is
        // one.
        mControl ?: return
        // The same bytes go to every device of the control without checking its connection state,
        // and write results are ignored.
        mControl?.deviceList?.forEach {
            if (it.model == BluetoothDevice.DEVICE_TYPE_LE) {
                getBleManager().writeNoRsp(
                    it.mac,
                    UUID_SERVICE,
                    UUID_FFEE,
                    byteArray,
                    object : BleWriteResponse {
                        override fun onResponse(code: Int) {
                        }
                    }
                )
            } else {
                SPPManager.getInstance().writeData(it.mac, byteArray)
            }
        }
    }

    /**
     * Number of devices accepted in the current or most recent scan.
     */
    fun getSearchCount(): Int {
        return mSearchList.size
    }

    fun getConnectCount(): Int {
        var count = 0
        // Connection states are queried live for each tracked device, not read from cached
        // results.
        for (i in mConnectStateList.indices) {
            val state = getConnectState(mConnectStateList[i])
            if (state == BluetoothProfile.STATE_CONNECTED) {
                count++
            }
        }
        return count
    }

    fun getControl(): IControl? {
        return mControl
    }

    fun getOnOff(): Int {
        return ControlActivity.mOnOff
    }

    /**
     * True as soon as any one device of the current control is connected.
     */
    fun hasConnectedControl(): Boolean {
        val list = mControl?.deviceList
        val device = list?.firstOrNull { getConnectState(it) == BluetoothProfile.STATE_CONNECTED }
        return (device != null)
    }


    private val mBleConnectStatusListener = object : BleConnectStatusListener() {
        override fun onConnectStatusChanged(mac: String?, status: Int) {
            LogUtils.e("mac=$mac status=$status")
            BusProvider.getBus().post(ConnectEvent())
            // A status of 1 is treated as connected; any other value starts a reconnect, but only
            // for a device of the current control.
            if (status != 1) {
                mControl?.deviceList?.firstOrNull { device -> device.mac == mac }?.let {
                    reConnectDevice(it)
                }
            } else {
                LogUtils.e("onConnectStatusChanged>>连接成功")
            }
        }

    }

    private val mSppConnectStateListener = object : SPPManager.ISPPConnectStateListener {
        override fun onConnectChange(mac: String?, result: Int) {
            BusProvider.getBus().post(ConnectEvent())
            // A result of 1 is treated as connected; otherwise a toast is shown, and a device of
            // the current control is reconnected.
            if (result == 1) {
                LogUtils.e("ISPPConnectStateListener>>连接成功")
            } else {
                ToastUtils.showShort("正在重连设备spp：$mac")
                val device = mControl?.deviceList?.firstOrNull { it.mac == mac }
                if (device != null) {
                    reConnectDevice(device)
                }
            }
        }

    }

    private val mSppNotify = object : SPPManager.ISppNotifyListener {
        override fun onNotifyResponse(mac: String?, bytes: ByteArray?) {
            // Authentication reply from the device being checked
            if (mac == mCrcInfo.crcDeviceBean?.mac) {
                onCRCResult(bytes!!)
            }
        }

    }

    private val mBleNotify = object : BleNotifyResponse {
        override fun onResponse(code: Int) {
        }

        override fun onNotify(service: UUID?, character: UUID?, value: ByteArray?) {
            LogUtils.e("notify:" + ConvertUtils.bytes2HexString(value))
            // Every BLE notification is handed to onCRCResult without a MAC check; it is ignored
            // there while no challenge is pending.
            value?.let { onCRCResult(it) }
        }

    }

    /**
     * Start comes first, then one result per accepted device, then a single stop with the cancel
     * flag.
     */
    interface ISearchCallBack {
        fun onSearchStart()
        fun onSearchDevResult(device: SearchResult)
        fun onSearchStopped(isCancel: Boolean)
    }

    /**
     * onConnectState may fire per device before or after onComplete, and onComplete carries the
     * MACs connected at that moment.
     */
    interface IConnectCallBack {
        fun onConnectState(mac: String, isConnect: Boolean)
        fun onComplete(successList: List<String>)
    }

    private class CrcInfo {
        var crcDeviceBean: DeviceBean? = null
        var randArray: ByteArray? = null
        var crcCount: Int = 0

        var crcDisposable: Disposable? = null
        /**
         * Also disposes of the pending retry timer, so no resend or disconnect follows.
         */
        fun reset() {
            randArray = null
            crcDeviceBean = null
            crcCount = 0
            crcDisposable?.dispose()
            crcDisposable = null
        }
    }

    /**
     * State of the running device authentication
     */
    private var mCrcInfo = CrcInfo()

    fun textCrc() {
        val randArray = ArrayList<Byte>()
    }


    /**
     * XORs every byte with the first one and checks the result against the CRC
     */
    private fun crcDataDecode(
        encodeData: ByteArray, randCodeData: ByteArray,
        decodeData: ArrayList<Byte>
    ): Boolean {
        // The first byte is both the XOR key and the expected CRC; for example, [0x10, 0x53, 0x50]
        // decodes to [0x43, 0x40], which fills the caller's list.
        val length = encodeData.size
        for (i in 1 until length) {
            val byte = encodeData[0].xor(encodeData[i])
            decodeData.add(byte)
        }
        return crcCalc(decodeData.toByteArray(), randCodeData) == encodeData[0]
    }

    /**
     * Sum of all bytes, truncated to one byte
     */
    private fun getCheckCode(data: ArrayList<Byte>): Byte {
        // Bytes are added as signed values, and the 0xff mask still gives the unsigned sum's low
        // byte: 0xF0 and 0x20 sum to -16 + 32 = 16, the same as 272 & 0xff = 0x10.
        var sum = 0
        data.forEach {
            sum += it
        }
        return (sum and 0xff).toByte()
    }

    /**
     * Makes one more connect attempt per call, with no callback and no counting; a ConnectEvent is
     * posted whatever the outcome.
     */
    internal fun reConnectDevice(device: DeviceBean) {
        LogUtils.e("正在重连设备：$device")
        if (device.model == BluetoothDevice.DEVICE_TYPE_LE) {
            getBleManager().connect(device.mac, getConnectOptions(), object : BleConnectResponse {
                override fun onResponse(code: Int, data: BleGattProfile?) {
                    // Ignore responses for devices that no longer belong to the control
                    val d = mControl?.deviceList?.firstOrNull { d -> d.mac == device.mac }
                    if (d == null) {
                        LogUtils.e("不是当前>>" + device.mac)
                        return
                    }

                    BusProvider.getBus().post(ConnectEvent())
                    if (code == 0) {
                        // On success, notify and the status listener are attached again, as in
                        // connectControl, so replies and later link losses are handled.
                        getBleManager().notify(device.mac, UUID_SERVICE, UUID_FFEE, mBleNotify)
                        getBleManager().registerConnectStatusListener(
                            device.mac,
                            mBleConnectStatusListener
                        )
                    }
                }
            })
        } else {
            SPPManager.getInstance().connect(device.mac, object : SPPManager.IConnectCallback {
                override fun onConnectFailure(mac: String?) {
                    BusProvider.getBus().post(ConnectEvent())
                }

                override fun onConnectSuccess(mac: String?) {
                    BusProvider.getBus().post(ConnectEvent())
                    SPPManager.getInstance().addNotify(mac, mSppNotify)
                    SPPManager.getInstance().addConnectState(mac, mSppConnectStateListener)
                }
            })
        }
    }

    /**
     * Checks the device's authentication reply; retries or disconnects on failure
     */
    internal fun onCRCResult(value: ByteArray) {
        val decodeData = ArrayList<Byte>()
        // Replies of three bytes or fewer are ignored without a retry; the first and last byte are
        // stripped before decoding.
        if (value.size > 3) {
            val data = mutableListOf<Byte>()
            data.addAll(value.toMutableList())
            data.removeAt(value.size - 1)
            data.removeAt(0)
            val byteArray = data.toByteArray()

            // A missing challenge (none sent, or already reset) makes any reply a no-op.
            val randArray = mCrcInfo.randArray
            if (randArray != null) {
                // To pass, the reply must be 20 bytes: one header byte, the key/CRC byte, 17
                // payload bytes matching the expected text, and one trailing byte.
                if (crcDataDecode(byteArray, randArray, decodeData) &&
                    ConvertUtils.bytes2String(decodeData.toByteArray()) == "COOL_MOTOR_DEVICE"
                ) {
                    mCrcInfo.reset()
                } else {
                    // Any mismatch sends a fresh challenge until three have gone out, then
                    // disconnects the device.
                    if (mCrcInfo.crcCount < 3) {
                        sendAuthenticationCMD()
                    } else {
                        mCrcInfo.crcDeviceBean?.let {
                            disconnect(it)
                            mCrcInfo.reset()
                        }
                    }
                }
            }
        }
    }

    private fun crcCalc(data: ByteArray, randCode: ByteArray): Byte {
        var result = 0x5a.toByte() // 0b01011010
        // For each data byte, its bits are taken from the lowest up, one per challenge byte, and
        // each set bit XORs that challenge byte into the result; data byte 0x05 gives 0x5a ^ r0 ^
        // r2.
        data.forEach {
            var shift_reg = it
            randCode.forEach { randCode_byte ->
                var tmp = result.xor(randCode_byte)
                if (shift_reg.and(0x01) == (1.toByte())) {
                    result = tmp
                }
                shift_reg = (shift_reg.toInt() shr 1).toByte()
            }
        }
        return result
    }

    /**
     * Frames in hex, newest first; the list grows until clearLog, and getLogs returns the live
     * list.
     */
    private val mLogList = mutableListOf<String>()
    fun getLogs(): MutableList<String> {
        return mLogList
    }

    fun clearLog() {
        mLogList.clear()
    }

    fun destroy() {
        // Only devices of the current control are disconnected; mCrcInfo, mConnectFlag and
        // mLogList are left as they are.
        mControl?.deviceList?.forEach {
            disconnect(it)
        }
        this.mControl = null
        mConnectStateList.clear()
        mSearchList.clear()
    }

    /**
     * Lazily created Bluetooth client
     */
    internal fun getBleManager(): BluetoothClient {
        // The first call builds the client from the application context, and later calls reuse it.
        if (!this::mClient.isInitialized) {
            mClient = BluetoothClient(BaseApplication.getInstance())
        }
        return mClient
    }
}
