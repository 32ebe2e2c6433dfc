/*
 * Checks, with no screen involved, the app's rules: the bytes of ControlUtil's frames,
 * CtrlInfoBean's volume bands, group counting and the stored last control, stored scene and preset
 * colour lists, the CRC and XOR helpers in ArrayCrcUtil, and time text. hex renders bytes as two
 * uppercase hex digits each, so frames compare as strings. Several calls go through stored
 * preferences, and later assertions read back what earlier calls saved.
 */
package com.teltavo.ble.coolmotor

import android.graphics.Color
import com.blankj.utilcode.util.SPUtils
import com.teltavo.ble.coolmotor.bluetooth.ControlUtil
import com.teltavo.ble.coolmotor.entity.CtrlInfoBean
import com.teltavo.ble.coolmotor.entity.DeviceBean
import com.teltavo.ble.coolmotor.entity.GroupBean
import com.teltavo.ble.coolmotor.util.ArrayCrcUtil
import com.teltavo.ble.coolmotor.util.CommonUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules: frame bytes, volume bands, stored lists, the CRC helpers, time text. */
class RulesTest : AppTest() {
    /**
     * The !! makes a null result fail with an exception rather than compare as text.
     */
    private fun hex(bytes: ByteArray?) = bytes!!.joinToString("") { "%02X".format(it) }

    private fun device(mac: String) = DeviceBean().apply { this.mac = mac }

    @Test
    fun framesCarryTheirValuesAndChecksum() {
        val control = ControlUtil.instance
        val info = CtrlInfoBean().apply {
            transitionTime = 0x0102; lightness = 200; strokes = 48; isSave = true; color = 0x123456
        }
        // sendCtl returns the frame it built and also stores the bean, which getCtlBean then reads
        // back with lightness 200.
        assertEquals("F0010102C83001ED", hex(control.sendCtl(info, 1)))
        assertEquals(200, CommonUtil.getCtlBean().lightness)
        control.sendColor(info, 1)
        // sendColor logs two frames: an F1 frame, then an F2 frame holding the colour followed by
        // 15 zero bytes and a final byte.
        assertEquals(
            listOf("F10D00010102C83001FFFFFFF8", "F2123456" + "00".repeat(15) + "8E"),
            control.getLogs().take(2)
        )
        control.clearLog()
        // The first scene, Rainbow: seven colours, so the seventh goes first in an F3.
        control.sendModel(CommonUtil.getModelList(0).first())
        assertEquals(
            listOf("F10100010032FFFF070000002A", "F2FF0000FFFF0000FF0000FFFF0000FFFF00FFE9", "F3FFFFFFF0"),
            control.getLogs()
        )
    }

    @Test
    fun volumeBandsSetLightnessAndStrokes() {
        // Each expected string is "lightness strokes". The lightness values fit volume × 255
        // truncated, with 0 raised to 1: 0.905 × 255 = 230.8 gives 230, and 1.5 gives 382. Strokes
        // step up at the band edges.
        val bands = listOf(
            0.0 to "1 5", 0.155 to "39 5", 0.157 to "40 7", 0.31 to "79 7", 0.315 to "80 30",
            0.59 to "150 35", 0.785 to "200 40", 0.905 to "230 48", 1.0 to "255 48", 1.5 to "382 0"
        )
        for ((volume, expected) in bands) {
            val bean = CtrlInfoBean().apply { setVolume(volume) }
            assertEquals("volume $volume", expected, "${bean.lightness} ${bean.strokes}")
        }
    }

    @Test
    fun groupsCountTheirIndexRefuseRepeatsAndDecodeAsLastControl() {
        // Before any group exists, two calls both return 1. After addGroup, successive calls
        // return 2, then 3.
        assertEquals(1, CommonUtil.getGroupIndex())
        assertEquals(1, CommonUtil.getGroupIndex())
        val (a, b, c) = listOf("A", "B", "C").map { device(it) }
        val group = GroupBean().apply { name = "GROUP_1"; setKey("g1"); setDeviceList(mutableListOf(a, b)) }
        CommonUtil.addGroup(group)
        assertEquals(2, CommonUtil.getGroupIndex())
        assertEquals(3, CommonUtil.getGroupIndex())
        // checkSampleGroup is true only for the same set of devices as a saved group, in any
        // order. A subset, a swapped member or a superset each give false.
        assertTrue(CommonUtil.checkSampleGroup(listOf(b, a)))
        assertFalse(CommonUtil.checkSampleGroup(listOf(a)))
        assertFalse(CommonUtil.checkSampleGroup(listOf(a, c)))
        assertFalse(CommonUtil.checkSampleGroup(listOf(a, b, c)))

        // The last control keeps its type, so a saved group reads back as a GroupBean and a device
        // as a DeviceBean.
        CommonUtil.saveControl(group)
        assertEquals(listOf("A", "B"), (CommonUtil.getLastControl() as GroupBean).deviceList!!.map { it.mac })
        CommonUtil.saveControl(c)
        assertEquals("C", (CommonUtil.getLastControl() as DeviceBean).mac)
        CommonUtil.clearLastControl()
        assertNull(CommonUtil.getLastControl())
    }

    @Test
    fun sceneListsSplitByTypeKeepTheirOrderAndPresetColoursRoundTrip() {
        val m = CommonUtil.getModelList(0)
        val s = CommonUtil.getModelList(1)
        assertTrue(m.isNotEmpty() && m.all { it.model < 127 })
        assertTrue(s.isNotEmpty() && s.all { it.model >= 127 })
        // A type-0 list saved in reverse order reads back in that order.
        CommonUtil.saveModelList(m.reversed(), 0)
        assertEquals(m.reversed().map { it.model }, CommonUtil.getModelList(0).map { it.model })
        // A list saved by an older version of the app is replaced by the defaults.
        SPUtils.getInstance().put("model_list_version_0", CommonUtil.MODEL_VERSION - 1)
        assertEquals(m.map { it.model }, CommonUtil.getModelList(0).map { it.model })

        // Six default preset colours. Saving six others replaces them all.
        val defaults = listOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, 0xFFFF00FE.toInt(), 0xFF253ECE.toInt())
        assertEquals(defaults, CommonUtil.getPresetColors())
        val mine = listOf(0xFF123456.toInt(), Color.WHITE, Color.BLACK, Color.CYAN, Color.MAGENTA, Color.GRAY)
        CommonUtil.savePresetColors(mine)
        assertEquals(mine, CommonUtil.getPresetColors())
    }

    @Test
    fun crcHelpers() {
        // "123456789" gives 0x4B37, the CRC-16/MODBUS check value, and the empty input gives the
        // initial value 0xFFFF.
        assertEquals(0x4B37, ArrayCrcUtil.crc("123456789".toByteArray()))
        assertEquals(0x3020, ArrayCrcUtil.crc(byteArrayOf(0x80.toByte(), 0xFF.toByte())))
        assertEquals(0xFFFF, ArrayCrcUtil.crc(ByteArray(0)))
        // Byte 0 is the key: the rest XOR-ed with it, checked against the challenge bytes.
        assertEquals("01", hex(ArrayCrcUtil.decodeArray(byteArrayOf(0x5A, 0x5B), byteArrayOf(0x5A))))
        assertEquals("0380", hex(ArrayCrcUtil.decodeArray(byteArrayOf(0x83.toByte(), 0x80.toByte(), 0x03), ByteArray(8) { (1 shl it).toByte() })))
        assertNull(ArrayCrcUtil.decodeArray(byteArrayOf(0x5A, 0x5B), byteArrayOf(0x5B)))
        // short2byte is big-endian with the high byte first, and -2 comes out as its
        // two's-complement bytes FFFE.
        assertEquals("1234", hex(ArrayCrcUtil.short2byte(0x1234)))
        assertEquals("FFFE", hex(ArrayCrcUtil.short2byte(-2)))
    }

    @Test
    fun timeText() {
        // Milliseconds are rounded to whole seconds: 125 400 gives 125 s, shown as 02:05, and 59
        // 600 rounds to 60 s, shown as 01:00. Minutes are not capped, so 6 000 s shows as 100:00.
        assertEquals("00:00", CommonUtil.timeParse(0))
        assertEquals("02:05", CommonUtil.timeParse(125_400))
        assertEquals("01:00", CommonUtil.timeParse(59_600))
        assertEquals("100:00", CommonUtil.timeParse(6_000_000))
    }
}
