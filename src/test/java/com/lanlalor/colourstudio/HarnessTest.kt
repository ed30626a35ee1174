package com.lanlalor.colourstudio

import android.app.Activity
import android.app.ActivityThread
import android.app.Application
import android.app.Instrumentation
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaFormat
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Robolectric's startActivitySync throws "Implement me!!": this one launches on the main thread. */
@Implements(Instrumentation::class)
class LaunchingInstrumentation : ShadowInstrumentation() {
    /**
     * Whatever component the intent names, this always builds MainActivity with that intent.
     */
    @Implementation override fun startActivitySync(intent: Intent, options: Bundle?): Activity {
        lateinit var activity: Activity
        // runOnMainSync blocks the calling thread until the main looper runs the block, which
        // happens only when run() idles it.
        realObject.runOnMainSync { activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get() }
        return activity
    }
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [Device::class, LaunchingInstrumentation::class])
class HarnessTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Attaches the harness as `am instrument` would, runs it from onCreate to finish() and reads its report. */
    private fun run(checks: Instrumentation, report: String): JSONObject {
        // The harness needs an ActivityThread for init and for its profiler field.
        val thread = ActivityThread.currentActivityThread()
        // A bound process has a profiler, which finish() reads; Robolectric binds none.
        ActivityThread::class.java.getDeclaredField("mProfiler").apply { isAccessible = true }
            .set(thread, Class.forName("android.app.ActivityThread\$Profiler").getDeclaredConstructor().apply { isAccessible = true }.newInstance())
        // The hidden init is found by name; single() throws if there is none or more than one.
        // Both contexts are the application, and the last two arguments are null.
        Instrumentation::class.java.declaredMethods.single { it.name == "init" }.apply { isAccessible = true }
            .invoke(checks, thread, app, app, ComponentName(app, checks.javaClass), null, null)
        // The runner thread is read only after onCreate. If onCreate has not set it, the field is
        // null and the cast throws.
        checks.onCreate(Bundle())
        val runner = Instrumentation::class.java.getDeclaredField("mRunner").apply { isAccessible = true }.get(checks) as Thread
        // The instrumentation thread waits on the main thread, which runs only when idled here.
        while (runner.isAlive) { shadowOf(Looper.getMainLooper()).idle(); runner.join(10) }
        // A missing report file throws. Any "error" key fails the test, with the whole report
        // indented in the message.
        return JSONObject(File(app.cacheDir, report).readText()).also { assertFalse(it.toString(2), it.has("error")) }
    }

    @Test fun displayChecks() {
        val report = run(DisplayPortChecks(), "display-checks-result.json")
        listOf("standardColourWindow", "appOnlyBrightnessAndRestore", "unavailableAndBlockedSettingsFallback").forEach { assertTrue(report.getBoolean(it)) }
    }

    @Test fun nativeChecks() {
        // The encoder is registered and the samples cleared before the harness starts recording.
        Device.install()
        // The device's extractor and decoder read the clip the harness writes: the muxed track,
        // lasting to its last sample's end, and the frame shown at 0.5 s.
        Device.stopped = {
            val clip = DataSource.toDataSource(app.cacheDir.listFiles()!!.single { it.name.startsWith("native-checks-") }.resolve("test.mp4").path)
            val times = Device.samples.map { it.first }
            ShadowMediaExtractor.addTrack(clip, MediaFormat(Device.format).apply { setLong(MediaFormat.KEY_DURATION, times.last() + times[1]) }, ByteArray(0))
            ShadowMediaMetadataRetriever.addFrame(clip, 500_000, Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888).apply { eraseColor(Device.samples.last { it.first <= 500_000 }.second) })
        }
        // The stopped hook must be set before this call, since the harness stops the muxer while
        // it runs.
        val report = run(NativePortChecks(), "native-checks-result.json")
        listOf("content", "storageAndBackup", "procreateExport", "storyVideo", "videoColour").forEach { assertTrue(report.getBoolean(it)) }
    }
}
