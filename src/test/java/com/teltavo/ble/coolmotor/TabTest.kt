/*
 * Checks the control screen's tabs. Selecting each tab must put the matching fragment in flLayout.
 * Leaving the scene, music or microphone tab must send the F0 frame saved from the colour tab,
 * while leaving the colour tab sends none. The media player shadow is given a length so the music
 * tab can start playing, and it must be paused when that tab is left.
 */
package com.teltavo.ble.coolmotor

import com.teltavo.ble.coolmotor.ui.fragment.ColorFragment
import com.teltavo.ble.coolmotor.ui.fragment.ModelFragment
import com.teltavo.ble.coolmotor.ui.fragment.MusicFragment
import com.teltavo.ble.coolmotor.ui.fragment.RecordFragment
import com.teltavo.ble.coolmotor.ui.widget.tablayout.ChenTabLayout
import com.teltavo.ble.coolmotor.util.PlayerUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer

/** Tab changes: each tab shows its fragment; leaving scene, music or microphone resends the saved F0. */
class TabTest : AppTest() {
    private val light = Light("00:00:00:00:00:01", "CM-LightBar").apply { acceptGatt() }

    @Test
    fun eachTabShowsItsFragmentAndLeavingResendsTheSavedF0() {
        // Every media source is reported as 180,000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(180_000, 0) }
        val control = openControl(light)
        val tabs = control.findViewById<ChenTabLayout>(R.id.tabLayout)
        // Clears the light's frames before selecting, so each check sees only what that tab change
        // sent.
        fun show(position: Int): Any {
            light.frames.clear()
            tabs.getTabAt(position)!!.select()
            idle(200)
            return control.supportFragmentManager.findFragmentById(R.id.flLayout)!!
        }
        // The colour tab's lightness, released at 100, is the saved F0.
        release(control.findViewById(R.id.sbLightness), 100)
        val saved = "F001000164000157"
        assertEquals(saved, light.frames.last())

        assertTrue(show(1) is ModelFragment)
        // Leaving the colour tab for the scene tab sends no F0 frame.
        assertEquals(listOf<String>(), light.framesStarting("F0"))
        assertTrue(show(2) is MusicFragment)
        assertEquals(listOf(saved), light.framesStarting("F0"))
        tap(control.findViewById(R.id.btnPlay))
        assertEquals(PlayerUtil.PlayState.START, PlayerUtil.INSTANCE.getState())
        assertTrue(show(3) is RecordFragment)
        assertEquals(listOf(saved), light.framesStarting("F0"))
        // Leaving the music tab also pauses the player started there.
        assertEquals(PlayerUtil.PlayState.PAUSE, PlayerUtil.INSTANCE.getState())
        assertTrue(show(0) is ColorFragment)
        // The microphone's own level frames may follow.
        assertEquals(saved, light.framesStarting("F0").first())
    }
}
