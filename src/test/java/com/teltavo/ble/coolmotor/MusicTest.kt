/*
 * Robolectric tests drive the control screen's music tab against a simulated light, checking the
 * frames it receives, the play, skip, restart and seek controls, and the track list popup. Before
 * each test, the three bundled raw tracks are registered with ShadowMediaPlayer so the app's
 * player can prepare them. capture swaps the player's visualizer FFT for a constant byte level and
 * triggers captures until a condition holds. hear builds on it and waits until the light has
 * received at least one new frame. openMusic is the only place control is set, so text, playIcon
 * and hear need it called first.
 */
package com.teltavo.ble.coolmotor

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.audiofx.Visualizer
import android.net.Uri
import android.provider.MediaStore.Audio.Media
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.teltavo.ble.coolmotor.ui.ControlActivity
import com.teltavo.ble.coolmotor.ui.widget.tablayout.ChenTabLayout
import com.teltavo.ble.coolmotor.util.PlayerUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowVisualizer
import org.robolectric.shadows.util.DataSource

/** Music tab: list, play/pause, next/previous, restart, seek, list popup; frames follow the music. */
class MusicTest : AppTest() {
    /**
     * Each test instance gets a new light that accepts GATT connections; the assertions read its
     * frames list.
     */
    private val light = Light("00:00:00:00:00:01", "CM-LightBar").apply { acceptGatt() }
    private lateinit var control: ControlActivity

    @Before
    fun tracks() {
        // MediaInfo(200_000, 0) gives each track a 200 000 ms duration and no preparation delay,
        // so 200 s shows as "03:20".
        for (id in listOf(R.raw.dream_it_possible, R.raw.faded, R.raw.sait)) {
            // The shadow only knows media registered under the exact data source the app opens, so
            // this URI form must match the one the app builds from the raw id.
            val uri = Uri.parse("android.resource://${app.packageName}/$id")
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), MediaInfo(200_000, 0))
        }
    }

    private fun openMusic() {
        control = openControl(light)
        // Tab position 2 is the music tab.
        tap(control.findViewById<ChenTabLayout>(R.id.tabLayout).getTabAt(2)!!.view)
    }

    private fun text(id: Int) = control.findViewById<TextView>(id).text.toString()

    /** The player's FFT at a steady level, captured until [heard]; the app drops samples < 80 ms (real time) apart. */
    private fun capture(level: Int, heard: () -> Boolean) {
        // The visualizer is read by reflection from PlayerUtil's private mVisualizer field, so
        // renaming that field breaks this at run time rather than at compile time.
        val visualizer = PlayerUtil::class.java.getDeclaredField("mVisualizer")
            .apply { isAccessible = true }.get(PlayerUtil.INSTANCE) as Visualizer
        val shadow = shadowOf(visualizer) as ShadowVisualizer
        shadow.setSource(object : ShadowVisualizer.VisualizerSource {
            // Every FFT byte is set to the level, and 0 (Visualizer.SUCCESS) is returned.
            override fun getFft(fft: ByteArray): Int = 0.also { fft.fill(level.toByte()) }
        })
        // A disabled visualizer captures nothing.
        waitFor { if (visualizer.enabled) shadow.triggerDataCapture(); heard() }
    }

    /**
     * The frame count is taken before capturing, and capturing stops once the count rises, so the
     * light's last frame is one sent after this level was fed.
     */
    private fun hear(level: Int) = light.frames.size.let { n -> capture(level) { light.frames.size > n } }

    /**
     * createdFromResId tells which mipmap the play button currently shows.
     */
    private fun playIcon() = shadowOf(control.findViewById<ImageView>(R.id.btnPlay).drawable).createdFromResId

    @Test
    fun playingSendsAColourEvery500msAndLevelsBetweenAndDrawsTheWave() {
        openMusic()
        assertEquals("Dream It Possible", text(R.id.tvTitle))
        tap(control.findViewById(R.id.btnPlay))
        // While a track plays, the button shows the stop icon.
        assertEquals(R.mipmap.ic_music_stop, playIcon())
        assertEquals("03:20", text(R.id.tvRightTime))
        // FFT bytes of 8: mean 64 / 60 is above 0.9, full; 6 gives 0.54 (lightness 0x89); 3 is below 0.25.
        hear(8)
        assertEquals(listOf("F2FF0000000000000000000000000000000000F1", "F10D00010001FF3001FFFFFF2D"), light.frames.takeLast(2))
        hear(6)
        assertEquals("F0010001891E0099", light.frames.last())
        hear(3)
        assertEquals("F0010001010500F8", light.frames.last())
        // Each round waits 500 ms, then feeds the full level and takes the six hex digits after
        // the first byte of the second-to-last frame. Seven rounds end back on FF0000, the colour
        // of the first frame, so the colour moves on one step per 500 ms and wraps after seven.
        val colours = (1..7).map { idle(500); hear(8); light.frames.takeLast(2)[0].substring(2, 8) }
        assertEquals(listOf("0000FF", "00FF00", "FFFF00", "00FFFF", "FF00FF", "FFFFFF", "FF0000"), colours)
        val wave = control.findViewById<View>(R.id.waveView)
        val bitmap = Bitmap.createBitmap(wave.width, wave.height, Bitmap.Config.ARGB_8888)
        wave.draw(Canvas(bitmap))
        // A non-zero pixel at the bottom centre means the wave view drew something for the last
        // level.
        assertNotEquals(0, bitmap.getPixel(wave.width / 2, wave.height - 1))

        tap(control.findViewById(R.id.btnPlay))
        assertEquals(R.mipmap.ic_music_start, playIcon())
        val n = light.frames.size
        val t = System.currentTimeMillis()
        // With the player paused, full-level data is fed for over 200 ms of wall-clock time, and
        // no frame may follow.
        capture(8) { System.currentTimeMillis() > t + 200 }
        assertEquals(n, light.frames.size)
    }

    @Test
    fun listHoldsBundledThenDeviceTracksAndControlsStayInBounds() {
        // The rows use MediaStore column names, and the provider is registered under the "media"
        // authority, so the app's media query gets exactly these two rows.
        val rows = MatrixCursor(arrayOf(Media.TITLE, Media.DATA, Media.ARTIST, Media.DURATION, Media.ALBUM_ID))
        rows.addRow(arrayOf("Mine", "/sdcard/mine.mp3", "Me", 90_000, 1))
        rows.addRow(arrayOf("Voice", "/sdcard/voice.wav", "Me", 9_000, 1))
        ShadowContentResolver.registerProviderInternal("media", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = rows
            override fun getType(u: Uri) = null
            override fun insert(u: Uri, v: ContentValues?) = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        // Only the .mp3 row gets media info. The .wav row is left out of the list and is never
        // prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/mine.mp3"), MediaInfo(90_000, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every ShadowMediaPlayer created from here on is collected, so the count below covers
        // both the app's player and any players used only to read lengths.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        openMusic()
        // The query and the players read for the bundled tracks' lengths are closed; the app's own player stays.
        assertTrue(rows.isClosed)
        assertEquals(1, players.count { it.state != ShadowMediaPlayer.State.END })
        // Previous at the first track does nothing; next past the last plays the last again.
        tap(control.findViewById(R.id.btnPrev))
        assertEquals("Dream It Possible 00:00", text(R.id.tvTitle) + " " + text(R.id.tvRightTime))
        tap(control.findViewById(R.id.btnNext))
        assertEquals("Faded 03:20", text(R.id.tvTitle) + " " + text(R.id.tvRightTime))
        tap(control.findViewById(R.id.btnList))
        val popup = shadowOf(app).latestPopupWindow
        val list = popup.contentView.findViewById<RecyclerView>(R.id.rvMusic)
        assertEquals(4, list.adapter!!.itemCount) // three bundled, then Mine; .wav is left out
        // Adapter position 3 is the fourth row, Mine, after the three bundled tracks.
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        idle()
        assertFalse(popup.isShowing)
        // Mine's 90 000 ms duration shows as 01:30.
        assertEquals("Mine 01:30", text(R.id.tvTitle) + " " + text(R.id.tvRightTime))
        tap(control.findViewById(R.id.btnNext))
        assertEquals("Mine", text(R.id.tvTitle))
        tap(control.findViewById(R.id.btnPrev))
        // Previous from Mine goes back to the last bundled track.
        assertEquals("Salt", text(R.id.tvTitle))

        // After 5 s of simulated playback, hear lets the UI post its next update, so the left time
        // reads 00:05.
        idle(5000)
        hear(8)
        assertEquals("00:05", text(R.id.tvLeftTime))
        // The back button restarts the current track, and the left time returns to 00:00.
        tap(control.findViewById(R.id.btnBack))
        hear(8)
        assertEquals("00:00", text(R.id.tvLeftTime))
        // While the thumb is held the playing track does not move it; its release seeks there.
        val bar = control.findViewById<SeekBar>(R.id.sbMusic)
        val drag = shadowOf(bar).onSeekBarChangeListener
        drag.onStartTrackingTouch(bar)
        // Progress counts milliseconds, so 60 000 should read 01:00 once the thumb is released.
        bar.progress = 60_000
        hear(8)
        drag.onStopTrackingTouch(bar)
        hear(8)
        assertEquals("01:00", text(R.id.tvLeftTime))
        // A track picked while paused is loaded from its start, not the paused one resumed.
        tap(control.findViewById(R.id.btnPlay))
        tap(control.findViewById(R.id.btnPrev))
        hear(8)
        assertEquals("Faded 00:00", text(R.id.tvTitle) + " " + text(R.id.tvLeftTime))
    }
}
