/*
 * Singleton recorder: startRecord first ends any earlier recording, opens the microphone at 8 kHz
 * and the target file on the caller's thread, writes a placeholder header and starts a thread that
 * reads 800-sample frames, appends each to the file and posts its level. stopRecord clears the
 * volatile flag and joins that thread, which stops and releases the microphone and rewrites the
 * header with the real data size. Each setup failure releases what was opened and posts
 * onRecorderError instead.
 */
package com.teltavo.ble.coolmotor.util

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper

import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Records the microphone into a 16-bit mono PCM WAV file and reports the level of every 100 ms of
 * audio in dB (20 * log10 of the RMS sample value: about 90 at full scale, 0 for silence). All
 * listener calls run on the main thread.
 */
class MyMediaRecorder private constructor() {

    interface RecorderListener {
        /**
         * @param db 0 到约 90
         */
        fun onVolumeDb(db: Double)

        fun onRecorderStart()

        fun onRecorderError(error: String?)
    }

    private val mHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var mIsRecording = false

    private var mThread: Thread? = null

    fun startRecord(fileName: String?, listener: RecorderListener) {
        stopRecord()
        val minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT)
        val record: AudioRecord
        try {
            // The buffer holds at least one frame, 1600 bytes; a negative error code from
            // getMinBufferSize also falls back to that.
            record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, max(minSize, FRAME_SAMPLES * 2))
        } catch (e: Exception) {
            mHandler.post { listener.onRecorderError(e.message ?: "AudioRecord failed") }
            return
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            mHandler.post { listener.onRecorderError("AudioRecord not initialized") }
            return
        }
        val file: RandomAccessFile
        try {
            record.startRecording()
            // A null fileName or a file that cannot be opened throws here and is reported through
            // the catch.
            file = RandomAccessFile(fileName, "rw")
        } catch (e: Exception) {
            record.release()
            mHandler.post { listener.onRecorderError(e.message ?: "AudioRecord failed to start") }
            return
        }
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            record.release()
            file.close()
            mHandler.post { listener.onRecorderError("AudioRecord did not start") }
            return
        }
        file.setLength(0)
        // A header with size 0 reserves the first 44 bytes; readLoop rewrites it with the final
        // size.
        file.write(wavHeader(0))
        mIsRecording = true
        mHandler.post { listener.onRecorderStart() }
        mThread = Thread { readLoop(record, file, listener) }.apply { start() }
    }

    /**
     * Ends the reading loop, waits until the file is complete and drops listener calls not yet
     * delivered.
     */
    fun stopRecord() {
        mIsRecording = false
        // Blocks the calling thread until readLoop has stopped the recorder, rewritten the header
        // and closed the file.
        mThread?.join()
        mThread = null
        mHandler.removeCallbacksAndMessages(null)
    }

    private fun readLoop(record: AudioRecord, file: RandomAccessFile, listener: RecorderListener) {
        val samples = ShortArray(FRAME_SAMPLES)
        val bytes = ByteArray(FRAME_SAMPLES * 2)
        var filled = 0
        var dataSize = 0
        while (mIsRecording) {
            // Reads only into the unfilled part, so short reads add up: 300 then 500 samples
            // complete an 800-sample frame.
            val read = record.read(samples, filled, FRAME_SAMPLES - filled)
            // A negative result is an error code; the loop ends and the file is finished with the
            // frames already written.
            if (read < 0) break
            filled += read
            if (filled < FRAME_SAMPLES) continue
            // A full 100 ms frame: append it to the file little-endian and report its level.
            var sum = 0.0
            for (i in samples.indices) {
                val sample = samples[i].toInt()
                sum += sample * sample.toDouble()
                // Low byte first: a sample of -2 (0xFFFE) becomes 0xFE, 0xFF.
                bytes[i * 2] = sample.toByte()
                bytes[i * 2 + 1] = (sample shr 8).toByte()
            }
            file.write(bytes)
            dataSize += bytes.size
            filled = 0
            val rms = sqrt(sum / FRAME_SAMPLES)
            // RMS values up to 1 map to 0 so the level never goes negative; RMS 100 gives 40 dB
            // and full scale 32768 about 90.3 dB.
            val db = if (rms > 1) 20 * log10(rms) else 0.0
            mHandler.post { listener.onVolumeDb(db) }
        }
        record.stop()
        record.release()
        file.seek(0)
        file.write(wavHeader(dataSize))
        file.close()
    }

    /**
     * 44-byte RIFF/WAVE header for dataSize bytes of 16-bit mono PCM at SAMPLE_RATE.
     */
    private fun wavHeader(dataSize: Int): ByteArray {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
        // Chunk size 16, format 1 (PCM), 1 channel, then byte rate 8000 * 2 = 16000, block align 2
        // bytes and 16 bits per sample.
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(dataSize)
        return header.array()
    }

    companion object {
        private const val SAMPLE_RATE = 8000

        /**
         * 100 ms of samples
         */
        private const val FRAME_SAMPLES = SAMPLE_RATE / 10

        private val sInstance by lazy { MyMediaRecorder() }

        @JvmStatic
        fun getInstance(): MyMediaRecorder {
            return sInstance
        }
    }
}
