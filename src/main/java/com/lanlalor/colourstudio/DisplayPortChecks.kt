/*
 * Launches MainActivity through a display deep link and checks, on the main thread, that its
 * window keeps the default colour mode with force-dark off, that WindowBrightnessLease changes
 * only the window brightness and restores it, and that DisplaySettings.open falls through blocked
 * or missing settings pages. Each passed check adds a key to one JSON object. That object is
 * written to a cache file and returned through finish, and any failure turns into an error entry
 * with RESULT_CANCELED.
 */
package com.lanlalor.colourstudio

import android.app.Activity
import android.app.Instrumentation
import android.content.ActivityNotFoundException
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import java.io.File
import kotlin.math.abs
import org.json.JSONObject

/** Locally verify application-window overrides and the read-only display-filter states. */
class DisplayPortChecks : Instrumentation() {
    override fun onCreate(arguments: Bundle?) {
        super.onCreate(arguments)
        // start() runs onStart on a separate instrumentation thread, so onCreate can return while
        // the checks run.
        start()
    }

    override fun onStart() {
        val result = JSONObject()
        val report = Bundle()
        var activity: Activity? = null
        var code = Activity.RESULT_OK
        try {
            // The target context is not an Activity, so the launch needs FLAG_ACTIVITY_NEW_TASK;
            // startActivitySync blocks until the activity exists.
            activity = startActivitySync(
                Intent(targetContext, MainActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("colourstudio://display"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // Lets the launched activity settle before its window is inspected.
            waitForIdleSync()
            runOnMainSync {
                val current = activity!!
                check(
                    current.window.colorMode == ActivityInfo.COLOR_MODE_DEFAULT &&
                        !current.window.decorView.isForceDarkAllowed
                )
                result.put("standardColourWindow", true)

                // Reading the system setting first lets the check below show that the lease
                // changed only the window attribute; comparing strings also passes when both reads
                // return null.
                val before = Settings.System.getString(
                    targetContext.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS,
                )
                val original = current.window.attributes.screenBrightness
                val lease = WindowBrightnessLease(current.window, 0.45f)
                try {
                    lease.apply()
                    // A tolerance is used because the attribute is a float.
                    check(abs(current.window.attributes.screenBrightness - 0.45f) < 0.001f)
                    check(
                        Settings.System.getString(
                            targetContext.contentResolver,
                            Settings.System.SCREEN_BRIGHTNESS,
                        ) == before
                    )
                } finally {
                    // Restoring in finally puts the brightness back even when one of the checks
                    // above throws.
                    lease.restore()
                }
                check(current.window.attributes.screenBrightness == original)
                result.put("appOnlyBrightnessAndRestore", true)

                // Exercise the real fallback decision with only intent resolution mocked.
                val tried = mutableListOf<String>()
                // The wrapper records each action tried: display settings throws
                // SecurityException, night display throws ActivityNotFoundException, and
                // ACTION_SETTINGS returns normally, which counts as success.
                DisplaySettings.open(
                    object : ContextWrapper(current) {
                        override fun startActivity(intent: Intent) {
                            tried += intent.action.orEmpty()
                            when (intent.action) {
                                Settings.ACTION_DISPLAY_SETTINGS -> {
                                    throw SecurityException("Unavailable on this device")
                                }
                                "android.settings.NIGHT_DISPLAY_SETTINGS" -> {
                                    throw ActivityNotFoundException()
                                }
                            }
                        }
                    },
                    DisplaySetting.NIGHT_LIGHT,
                )
                // The exact list proves that both exception types fall through and that nothing is
                // tried after the first success.
                check(
                    tried == listOf(
                        "android.settings.NIGHT_DISPLAY_SETTINGS",
                        Settings.ACTION_DISPLAY_SETTINGS,
                        Settings.ACTION_SETTINGS,
                    )
                )
                result.put("unavailableAndBlockedSettingsFallback", true)
                // The inversion state is only recorded by name; none of its values fails the run.
                result.put("inversionStatus", readDisplaySnapshot(current).inversion.name)
            }
            report.putString("stream", result.toString(2))
        } catch (error: Throwable) {
            // Keys added before the failure stay in the result, which shows how far the run got.
            result.put("error", error.stackTraceToString())
            report.putString("stream", result.toString(2))
            code = Activity.RESULT_CANCELED
        } finally {
            // The file is written in finally, so it exists for both the passing and the failing
            // outcome.
            File(targetContext.cacheDir, "display-checks-result.json")
                .writeText(result.toString(2))
            // activity stays null when the launch itself failed, and then nothing is finished.
            activity?.let { runOnMainSync { it.finish() } }
        }
        // Finishing ends the instrumented process, so it comes after the file and the cleanup.
        finish(code, report)
    }
}
