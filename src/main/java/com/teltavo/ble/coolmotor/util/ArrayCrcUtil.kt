/*
 * Byte helpers for BLE frames: a 16-bit CRC, recovery of an XOR-masked payload checked by a custom
 * checksum, and a big-endian split of a Short.
 */
package com.teltavo.ble.coolmotor.util

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.LogUtils

object ArrayCrcUtil {
    // CRC-16 with reflected polynomial 0xA001 and initial value 0xFFFF
    fun crc(bufData: ByteArray): Int {
        // There is no final XOR, and the value never exceeds 0xFFFF because it only shifts right
        // and XORs 16-bit values.
        var crc = 0xFFFF
        var polynomial = 0xA001
        var i: Int
        var j: Int
        i = 0
        while (i < bufData.size) {
            // Masking with 0xFF stops negative bytes from sign-extending into the upper bits.
            crc = crc xor (bufData[i].toInt() and 0xFF)
            j = 0
            while (j < 8) {
                if (crc and 0x01 == 1) {
                    crc = crc shr 1
                    crc = crc xor polynomial
                } else {
                    crc = crc shr 1
                }
                j++
            }
            i++
        }
        return crc
    }

    /**
     * Crc校验并进行 异或运算 恢复原数据
     * */
    fun decodeArray(encodeArray: ByteArray, randArray: ByteArray): ByteArray? {
        LogUtils.e(" encodeArray=" + ConvertUtils.bytes2HexString(encodeArray))
        // The first byte is the mask and the rest is the payload, so the result is one byte
        // shorter. An empty input makes a negative array size, which throws.
        val resultData = ByteArray(encodeArray.size - 1)
        for (i in resultData.indices) {
            // Example: [0x05, 0x06, 0x07] becomes [0x03, 0x02].
            resultData[i] = (encodeArray[0].toInt() xor encodeArray[i + 1].toInt()).toByte()
        }
        LogUtils.e(" resultData=" + ConvertUtils.bytes2HexString(resultData))
        val crcCheckSum = crcCheckSum(resultData, randArray)
        LogUtils.e("crcCheckSum=" + crcCheckSum + " encodeArray[0]=" + encodeArray[0] + " }")
        // The mask byte also acts as the expected checksum; a mismatch returns null.
        return if (crcCheckSum == encodeArray[0]) resultData else null
    }

    // For each byte, every set bit (from the lowest) XORs in the matching randArray byte
    fun crcCheckSum(byteArray: ByteArray, randArray: ByteArray): Byte {
        var crcCheck: Byte = 0
        // Example: byte 0x05 with randArray [a, b, c] adds a XOR c, because bits 0 and 2 are set.
        for (b in byteArray) {
            var b1 = b
            for (rand in randArray) {
                if (b1.toInt() and 0x01 == 1) {
                    crcCheck = (crcCheck.toInt() xor rand.toInt()).toByte()
                }
                // The shift is done on the sign-extended Int, so a negative byte keeps producing
                // set bits after its eighth shift.
                b1 = (b1.toInt() shr 1).toByte()
            }
        }
        return crcCheck
    }

    fun short2byte(data: Short): ByteArray {
        val result = ByteArray(2)
        for (i in 0..1) {
            // Shift is infix and binds looser than minus, so i = 0 shifts by 8 and i = 1 by 0. For
            // example, 0x1234 becomes [0x12, 0x34].
            result[i] = (data.toInt() shr 16 - (i + 1) * 8).toByte()
        }
        return result
    }
}
