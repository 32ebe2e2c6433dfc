package com.teltavo.ble.coolmotor

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import android.media.audiofx.Visualizer
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import com.blankj.utilcode.util.ClickUtils
import com.blankj.utilcode.util.SPUtils
import com.teltavo.ble.coolmotor.bluetooth.ControlUtil
import com.teltavo.ble.coolmotor.bluetooth.SPPManager
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.teltavo.ble.coolmotor.ui.ControlActivity
import com.teltavo.ble.coolmotor.ui.MultiDeviceActivity
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVisualizer
import com.teltavo.ble.coolmotor.util.MyMediaRecorder
import com.teltavo.ble.coolmotor.util.PlayerUtil
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Base of the tests: each starts the app from its manifest with the permissions granted, on a
 * clock the test moves (the main looper and RxJava's timers), with the app's singletons and
 * stored settings from the test before cleared.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [AppTest.PhoneVisualizer::class, Light.PhoneAdapter::class, Light.PhoneDevice::class])
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val rxTime = TestScheduler()

    @Before
    fun resetApp() {
        RxJavaPlugins.setComputationSchedulerHandler { rxTime }
        RxJavaPlugins.setNewThreadSchedulerHandler { Schedulers.trampoline() }
        SPUtils.getInstance().clear(true)
        ControlUtil.instance.destroy()
        ControlUtil.instance.clearLog()
        ControlUtil::class.java.getDeclaredField("mClient").apply { isAccessible = true }.set(ControlUtil.instance, null)
        SPPManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        ControlActivity.mOnOff = 1
        // A debounced tap re-enables taps through a view's post, which a test's end can drop.
        ClickUtils.OnDebouncingClickListener::class.java.getDeclaredField("mEnabled")
            .apply { isAccessible = true }.set(null, true)
        shadowOf(app).grantPermissions(
            *app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        )
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // A quiet microphone that, like a real one, gives its samples in real time (8 per ms).
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(size / 8L)
                return size
            }
        })
    }

    @After
    fun resetRx() {
        // The player and the recorder outlive the test: leave them stopped, as leaving the screen does.
        PlayerUtil.INSTANCE.pause()
        MyMediaRecorder.getInstance().stopRecord()
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    /** Starts the manifest's launcher activity, as the phone does. */
    fun <T : Activity> launch(): ActivityController<T> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
    }

    /** Lets time pass: RxJava's timers and the main looper. */
    fun idle(ms: Long = 0) {
        var left = ms
        do {
            val step = minOf(left, 100)
            rxTime.advanceTimeBy(step, TimeUnit.MILLISECONDS)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        } while (left > 0)
    }

    /** Runs the main looper until the condition holds, for what the app does on its own threads. */
    fun waitFor(condition: () -> Boolean) {
        repeat(1000) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** The next screen the app started, created as the phone would. */
    fun <T : Activity> next(): ActivityController<T> {
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
    }

    /** From the start: the found light is ticked, grouped and confirmed, which opens its control. */
    fun openControl(vararg lights: Light): ControlActivity {
        lights.forEach { it.showToLeScanner() }
        val home = launch<MultiDeviceActivity>().get()
        idle(100)
        val list = home.findViewById<RecyclerView>(R.id.rvDevList)
        for (i in lights.indices) {
            list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.imgDevCheck).performClick()
        }
        tap(home.findViewById(R.id.btnMultiSelect))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm))
        val control = next<ControlActivity>().get()
        idle(100)
        return control
    }

    /** A drag of a bar (a SeekBar, or a view holding R.id.seekBar) to progress, then its release. */
    fun release(bar: View, progress: Int) {
        val seekBar = bar as? SeekBar ?: bar.findViewById(R.id.seekBar)
        val listener = shadowOf(seekBar).onSeekBarChangeListener
        listener.onStartTrackingTouch(seekBar)
        seekBar.progress = progress
        listener.onStopTrackingTouch(seekBar)
        idle()
    }

    /** The fragment's view destroyed and made again, as leaving it through the back stack and returning does. */
    fun recreateView(fragment: Fragment) {
        fragment.parentFragmentManager.beginTransaction().detach(fragment).commitNow()
        idle(300)
        fragment.parentFragmentManager.beginTransaction().attach(fragment).commitNow()
        idle()
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A tap, after the app's click debouncing has passed. */
    fun tap(view: View) {
        idle(1100)
        view.performClick()
        idle()
    }

    /** The Visualizer's capture range and rate come from the phone; Robolectric has none. */
    @Implements(Visualizer::class)
    class PhoneVisualizer : ShadowVisualizer() {
        companion object {
            @JvmStatic @Implementation fun getCaptureSizeRange() = intArrayOf(128, 1024)
            @JvmStatic @Implementation fun getMaxCaptureRate() = 20000
        }
    }
}
