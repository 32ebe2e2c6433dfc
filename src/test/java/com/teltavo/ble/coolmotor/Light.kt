package com.teltavo.ble.coolmotor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.teltavo.ble.coolmotor.bluetooth.ControlUtil
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.Shadows.shadowOf
import java.io.PipedOutputStream
import java.util.UUID

/**
 * Plays an LED light on Robolectric's Bluetooth shadows: it is found by the LE scanner or classic
 * discovery, accepts the GATT or RFCOMM connection, records each frame written to it (as hex) and
 * answers the FF challenge right, wrong or not at all.
 */
class Light(val mac: String, name: String?, type: Int = BluetoothDevice.DEVICE_TYPE_LE) {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
    val frames = mutableListOf<String>()
    var gatt: BluetoothGatt? = null

    /** true: the right reply to a challenge, false: a wrong one, null: none. */
    var answer: Boolean? = true

    private val main = Handler(Looper.getMainLooper())
    private val characteristic = object : BluetoothGattCharacteristic(
        ControlUtil.UUID_FFEE,
        PROPERTY_WRITE_NO_RESPONSE or PROPERTY_NOTIFY, PERMISSION_WRITE
    ) {
        override fun setValue(value: ByteArray?): Boolean {
            value?.let { heard(it) }
            return super.setValue(value)
        }
    }

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setType(type)
        characteristic.addDescriptor(
            BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0)
        )
    }

    fun showToLeScanner(rssi: Int = -60) {
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
            .addScanResult(ScanResult(device, null, rssi, 0))
    }

    fun showToDiscovery(rssi: Int = -60) {
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, rssi.toShort())
        )
    }

    /** Accepts GATT connections: offers the light's service and connects once the app asks. */
    fun acceptGatt() {
        shadowOf(device).setGattConnectionInterceptor { g ->
            gatt = g
            val service = BluetoothGattService(ControlUtil.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(characteristic)
            shadowOf(g).addDiscoverableService(service)
            shadowOf(g).allowCharacteristicNotification(characteristic)
            main.post { shadowOf(g).notifyConnection(mac) }
        }
    }

    fun dropGatt() = shadowOf(gatt!!).notifyDisconnection(mac)

    /** The RFCOMM socket the phone gives for this light (one per device). */
    val socket get() = device.createRfcommSocketToServiceRecord(UUID.randomUUID())

    /** Accepts an RFCOMM connection from a bonded device and records what is written to it. */
    fun acceptSpp() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
        shadowOf(socket).setOutputStream(object : PipedOutputStream() {
            override fun write(b: ByteArray, off: Int, len: Int) = heard(b.copyOfRange(off, off + len))
            override fun write(b: Int) = heard(byteArrayOf(b.toByte()))
        })
    }

    /** Sends bytes to the app as the light's notification. */
    fun notify(bytes: ByteArray) {
        val g = gatt!!
        shadowOf(g).gattCallback.onCharacteristicChanged(g, characteristic, bytes)
    }

    private fun heard(bytes: ByteArray) {
        synchronized(frames) { frames.add(bytes.joinToString("") { "%02X".format(it) }) }
        if (bytes[0] == 0xFF.toByte() && bytes.size == 10 && answer != null) {
            val reply = reply(bytes.copyOfRange(1, 9), answer!!)
            main.post { if (gatt != null) notify(reply) else shadowOf(socket).inputStreamFeeder.run { write(reply); flush() } }
        }
    }

    fun framesStarting(head: String) = synchronized(frames) { frames.filter { it.startsWith(head) } }

    /** The phone's Bluetooth stack: a bonded device with an open RFCOMM link is connected. */
    @Implements(BluetoothAdapter::class)
    class PhoneAdapter : ShadowBluetoothAdapter() {
        @Implementation fun getConnectionState() = if (bondedDevices.orEmpty().any { (shadowOf(it) as PhoneDevice).isConnected() }) 2 else 0
    }

    @Implements(BluetoothDevice::class)
    class PhoneDevice : ShadowBluetoothDevice() {
        @RealObject lateinit var real: BluetoothDevice

        @Implementation public override fun isConnected() =
            getBondState() == BluetoothDevice.BOND_BONDED && real.createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected
    }

    companion object {
        /**
         * The light's reply to a challenge: a key byte, then "COOL_MOTOR_DEVICE" XOR-ed with it,
         * between a head and a tail byte; the key is the device's check value of the text over
         * the challenge bytes.
         */
        fun reply(challenge: ByteArray, right: Boolean): ByteArray {
            val text = "COOL_MOTOR_DEVICE".toByteArray()
            var key = 0x5a
            for (b in text) {
                var bits = b.toInt()
                for (r in challenge) {
                    if (bits and 1 == 1) key = key xor r.toInt()
                    bits = bits shr 1
                }
            }
            if (!right) key = key xor 0x01
            val body = text.map { (it.toInt() xor key).toByte() }
            return byteArrayOf(0xFE.toByte(), key.toByte()) + body + byteArrayOf(0)
        }
    }
}
