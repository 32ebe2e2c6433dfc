/*
 * Robolectric tests drive the microphone tab with a scripted ShadowAudioRecord source. Each queued
 * dB level becomes one block of constant samples of amplitude 10^(dB/20), and the tests check the
 * F0/F1/F2 frames the light receives. The source runs on the recorder's thread and counts the
 * blocks it has served. When the queue is empty, it copies that count into reported, meaning the
 * recorder has come back after handling them all. hear queues levels, waits until reported catches
 * up with said, then idles so posted reports reach the light. A level still in the queue after
 * waiting proves that nothing is recording.
 */
package com.teltavo.ble.coolmotor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.teltavo.ble.coolmotor.ui.ControlActivity
import com.teltavo.ble.coolmotor.ui.widget.tablayout.ChenTabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.pow

/** Microphone tab: levels heard while recording become F0/F1 frames; sensitivity; start/stop; lights off. */
class RecordTest : AppTest() {
    private val light = Light("00:00:00:00:00:01", "CM-LightBar").apply { acceptGatt() }
    private lateinit var control: ControlActivity

    /** Levels in dB the microphone hears next, one 800-sample block of a steady sample each. */
    private val levels = LinkedBlockingQueue<Double>()
    /**
     * said changes only on the test thread, so unlike served and reported it is not volatile.
     */
    private var said = 0
    @Volatile private var served = 0
    /** Blocks served before the recorder came back for more, so their reports are posted. */
    @Volatile private var reported = 0

    private fun openMicrophone() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // poll waits at most 5 ms. An empty queue returns 0 samples read and marks every
                // block served so far as reported.
                val db = levels.poll(5, TimeUnit.MILLISECONDS) ?: return 0.also { reported = served }
                // Sample examples: 75 dB gives 10^3.75 ≈ 5623, 85 dB gives about 17782, and 60 dB
                // gives 1000. Levels above about 90.3 dB exceed Short's range and wrap in toShort.
                data.fill(10.0.pow(db / 20).toInt().toShort(), offset, offset + size)
                served++
                return size
            }
        })
        control = openControl(light)
        // Tab position 3 is the microphone tab.
        tap(control.findViewById<ChenTabLayout>(R.id.tabLayout).getTabAt(3)!!.view)
    }

    private fun say(vararg dbs: Double) = dbs.forEach { levels.add(it); said++ }

    /** The frames the light gets while the levels are heard. */
    private fun hear(vararg dbs: Double): List<String> {
        val n = light.frames.size
        say(*dbs)
        waitFor { reported == said }
        idle()
        return light.frames.drop(n)
    }

    private fun waveDrawn(): Boolean {
        val wave = control.findViewById<View>(R.id.waveView)
        val bitmap = Bitmap.createBitmap(wave.width, wave.height, Bitmap.Config.ARGB_8888)
        wave.draw(Canvas(bitmap))
        return bitmap.getPixel(wave.width / 2, wave.height / 2) != 0
    }

    @Test
    fun recordingSendsLevelsAndAColourEvery500msUntilStoppedNothingWhileOff() {
        openMicrophone()
        assertTrue(waveDrawn())
        // The first level heard sends two frames, where later levels send one F0 frame.
        assertEquals(listOf("F2FF0000000000000000000000000000000000F1", "F1A65B838F3A05F1942E401DA0"), hear(75.0))
        assertEquals(listOf("F0010001FF300021"), hear(85.0))
        idle(500)
        // After 500 ms, the next frame is a colour frame that starts F2.
        assertEquals("F20000FF", hear(75.0)[0].take(8))

        // With the lights switched off, a loud level produces no frame.
        tap(control.findViewById(R.id.imgSwitch))
        assertEquals(listOf<String>(), hear(85.0))
        tap(control.findViewById(R.id.imgSwitch))

        // Tapping record stops recording. After 8 s the wave is blank, and a queued level stays
        // unread in the queue.
        tap(control.findViewById(R.id.imgRecord))
        idle(8000)
        assertFalse(waveDrawn())
        say(75.0)
        idle(100)
        assertEquals(1, levels.size)
        val n = light.frames.size
        // Recording restarts. hear() with nothing new waits for the held level, and the first
        // frame after the restart is the starting colour again.
        tap(control.findViewById(R.id.imgRecord))
        assertTrue(waveDrawn())
        hear()
        assertEquals("F2FF0000", light.frames[n].take(8))
    }

    @Test
    fun recordingEndsWithItsViewAndStartsWithTheNextOne() {
        openMicrophone()
        hear(75.0)
        val fragment = control.supportFragmentManager.findFragmentByTag("3")!!
        // Detaching the fragment destroys its view, which stops recording, so the 85 dB level
        // stays queued.
        fragment.parentFragmentManager.beginTransaction().detach(fragment).commitNow()
        say(85.0)
        idle(300)
        assertEquals(1, levels.size)
        fragment.parentFragmentManager.beginTransaction().attach(fragment).commitNow()
        // The new view records again: the level held back is heard now.
        assertEquals(listOf("F0010001FF300021"), hear())
    }

    @Test
    fun levelsBelowTheFloorAreOffFrom80FullBetweenLinearAndSensitivityMovesTheFloor() {
        openMicrophone()
        hear(75.0)
        // Floor 100 - 30: 60 dB is off (lightness 1), 85 full, 75 half.
        assertEquals(listOf("F0000001010500F7", "F0010001FF300021", "F00100017F1E008F"), hear(60.0, 85.0, 75.0))
        // The sensitivity bar released at 50 moves the floor to 50 dB.
        release(control.findViewById(R.id.sbVolume), 50)
        // Floor 50: 65 dB is half.
        assertEquals(listOf("F00100017F1E008F"), hear(65.0))
    }
}
