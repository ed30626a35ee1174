/*
 * Decides which routes compare colours, reads the system colour-inversion switch into a snapshot,
 * and keeps one DisplayReadiness refreshed both on activity resume and on changes to that setting.
 * ExerciseBrightness ties a WindowBrightnessLease to the activity lifecycle: apply on resume,
 * restore on pause and on disposal. ColourDisplayNotice and DisplayCheckPage read the readiness
 * snapshot to choose their wording, and the notice draws nothing unless showNotice is true. The
 * page reads brightness preferences from StudioStore and writes them back under the
 * steady-brightness and exercise-brightness keys, and leaving it calls review before close.
 */
package com.lanlalor.colourstudio

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlin.math.roundToInt

/**
 * Prefix checks cover parameterised routes such as exercise/ followed by an id, while the three
 * bare names must match exactly, so "daily" returns true but "daily/2" returns false.
 */
fun isColourSensitiveRoute(route: String): Boolean =
    route.startsWith("exercise/") ||
        route.startsWith("mission/") ||
        route.startsWith("paper/") ||
        route in setOf("daily", "endless", "display")

@Suppress("DEPRECATION")
internal fun readDisplaySnapshot(context: Context): DisplaySnapshot {
    return DisplaySnapshot(
        inversion = runCatching {
            ReportedSwitch.fromSetting(
                Settings.Secure.getString(
                    context.contentResolver,
                    "accessibility_display_inversion_enabled"
                )
            )
        }.getOrDefault(ReportedSwitch.UNKNOWN),
    )
}

@Composable
internal fun rememberDisplayReadiness(): DisplayReadiness {
    val context = LocalContext.current
    // remember has no keys, so one DisplayReadiness lives as long as this composition. Passing the
    // application context keeps the activity out of it.
    val readiness = remember { DisplayReadiness(context.applicationContext) }
    val activity = context.activityOrNull()
    // Null when no Activity is reachable or the activity is not a LifecycleOwner. In that case
    // only the settings observer triggers refresh.
    val lifecycleOwner = activity as? LifecycleOwner
    // Keying on both values means a new lifecycle owner disposes the old registrations before
    // observers are added again.
    DisposableEffect(readiness, lifecycleOwner) {
        val lifecycleObserver = object : DefaultLifecycleObserver {
            // Each resume re-reads the setting, so returning from system settings shows current
            // values even without a change notification.
            override fun onResume(owner: LifecycleOwner) {
                readiness.refresh()
            }
        }
        lifecycleOwner?.lifecycle?.addObserver(lifecycleObserver)
        // A main-looper handler makes onChange, and therefore refresh, run on the main thread.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                readiness.refresh()
            }
        }
        val displayInversionUri = @Suppress("DEPRECATION")
            Settings.Secure.getUriFor("accessibility_display_inversion_enabled")
        // Registration may fail; only a registered observer is unregistered later.
        val observerRegistered = runCatching {
            // notifyForDescendants is false, so only changes to this exact setting URI are
            // reported.
            context.contentResolver.registerContentObserver(displayInversionUri, false, observer)
        }.isSuccess
        onDispose {
            lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
            if (observerRegistered) context.contentResolver.unregisterContentObserver(observer)
        }
    }
    return readiness
}

/**
 * Unwraps ContextWrapper layers until an Activity appears. The identity check stops a wrapper
 * whose base is itself from looping forever. An application context, or a chain with no Activity,
 * yields null.
 */
internal fun Context.activityOrNull(): Activity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        val base = context.baseContext
        if (base === context) break
        context = base
    }
    return context as? Activity
}

@Composable
internal fun ExerciseBrightness(enabled: Boolean, percent: Int) {
    val activity = LocalContext.current.activityOrNull()
    // A change to any key disposes the previous effect first, restoring its lease before a new
    // lease is built with the new percent.
    DisposableEffect(activity, enabled, percent) {
        val owner = activity as? LifecycleOwner
        val lease = if (enabled && activity != null) {
            // percent is a whole percentage, so 50 becomes 0.5f. The page only stores values from
            // 20 to 80.
            WindowBrightnessLease(activity.window, percent / 100f)
        } else {
            null
        }
        val observer = object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                // Applying only while resumed means the window's brightness override is lifted
                // whenever the user switches away.
                lease?.apply()
            }

            override fun onPause(owner: LifecycleOwner) {
                lease?.restore()
            }
        }
        owner?.lifecycle?.addObserver(observer)
        if (owner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true) {
            lease?.apply()
        }
        onDispose {
            owner?.lifecycle?.removeObserver(observer)
            // Restores when the composable leaves or its keys change, even if no pause happened
            // first.
            lease?.restore()
        }
    }
}

@Composable
internal fun ColourDisplayNotice(session: DisplayReadiness, open: () -> Unit) {
    // Returning before emitting anything means a hidden notice takes no layout space.
    if (!session.showNotice) return
    Surface(
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
        ) {
            // Only ON gets the inversion wording. OFF and UNKNOWN both fall back to the general
            // reminder.
            Text(
                if (session.snapshot.inversion == ReportedSwitch.ON) {
                    "Colour inversion is on"
                } else {
                    "Before comparing colours"
                },
                style = MaterialTheme.typography.titleSmall,
            )
            Note(
                if (session.snapshot.inversion == ReportedSwitch.ON) {
                    "This changes the displayed samples. Keep it if you need it, or review your display settings."
                } else {
                    "Night Light, bedtime greyscale and vivid modes can change what you see."
                }
            )
            Row {
                TextButton(onClick = open) { Text("Check display") }
                TextButton(onClick = { session.dismiss() }) { Text("Not now") }
            }
        }
    }
}

@Composable
internal fun DisplayCheckPage(store: StudioStore, session: DisplayReadiness, close: () -> Unit) {
    val context = LocalContext.current
    Page {
        Eyebrow("Before you compare colours")
        Title("Give colour a fair chance.")
        Body("Use steady room light and comfortable brightness. These checks can improve a comparison, but they do not calibrate a display.")

        Note("Colour Studio keeps experiments light even when its menus use dark theme. Night Light is a separate screen filter.")

        Eyebrow("Warm screen filters")
        Body("Temporarily turn off Night Light, Eye comfort, Reading mode or blue-light filtering while comparing samples. A schedule can turn the filter back on.")
        Note("The app cannot confirm that these filters are off. Please check your phone's settings.")
        OutlinedButton(
            onClick = { DisplaySettings.open(context, DisplaySetting.NIGHT_LIGHT) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Open Night Light settings") }

        Eyebrow("Display colours")
        Body("Choose Natural, Standard, Original colour or sRGB if available. Keep the colour-temperature control neutral. Vivid, Enhanced and colour-boost modes can alter the samples.")
        OutlinedButton(
            onClick = { DisplaySettings.open(context, DisplaySetting.COLOUR_MODE) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Open screen mode settings") }

        Eyebrow("Bedtime and greyscale")
        Body("Bedtime or Sleep mode may turn the screen grey. Check its screen options and schedule in Digital Wellbeing or your phone's settings.")
        OutlinedButton(
            onClick = { DisplaySettings.open(context, DisplaySetting.BEDTIME) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Open Bedtime settings") }

        Eyebrow("Accessibility choices")
        // The when has no else branch, so it compiles only while these three branches cover every
        // ReportedSwitch value.
        Text(
            when (session.snapshot.inversion) {
                ReportedSwitch.ON -> "Colour inversion: Android reports it is on."
                ReportedSwitch.OFF -> "Colour inversion: Android reports it is off."
                ReportedSwitch.UNKNOWN -> "Colour inversion: status unavailable on this device."
            }
        )
        Body("Colour correction, greyscale, inversion and Extra dim can affect colour comparisons. Keep any accessibility aid you rely on. Numeric results and written feedback remain available.")
        OutlinedButton(
            onClick = { DisplaySettings.open(context, DisplaySetting.ACCESSIBILITY) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Open accessibility settings") }

        Eyebrow("Comfortable, steady brightness")
        val brightness = store.flag("steady-brightness")
        SettingToggle(
            title = "Keep brightness steady",
            detail = "Optional, only in Colour Studio's colour exercises. It returns to normal when you leave them or switch apps.",
            checked = brightness,
            onCheckedChange = { store.set("steady-brightness", it) },
        )
        if (store.flag("steady-brightness")) {
            // The stored number is the saveable key, so a different saved value rebuilds the
            // slider state. Values are clamped into 20..80: a stored 95 shows as 80, a stored 10
            // as 20, and a missing value uses 50.
            val percent = rememberSaveable(store.number("exercise-brightness", 50)) {
                mutableFloatStateOf(store.number("exercise-brightness", 50).toFloat().coerceIn(20f, 80f))
            }
            Text("Exercise brightness: ${percent.floatValue.roundToInt()}%")
            // Dragging changes only local state. The rounded value is written once, when the drag
            // ends, so 63.6 is saved as 64. That write changes the key above, which rebuilds the
            // state from the same number.
            Slider(
                value = percent.floatValue,
                onValueChange = { percent.floatValue = it },
                valueRange = 20f..80f,
                onValueChangeFinished = { store.set("exercise-brightness", percent.floatValue.roundToInt()) },
            )
        }
        Note("This does not turn off Night Light, change a display colour mode, or change your phone's saved brightness setting.")
        Swatches(listOf("#1F1F1F", "#474747", "#727272", "#A0A0A0", "#D1D1D1", "#F3F3F3"), 100)
        Note("Look for six distinct neutral steps. Rest your eyes between judgements. No single brightness level is right for every screen or room.")
        HorizontalDivider()
        Note("Colour Studio keeps its experiment artwork in sRGB with a light, neutral surround. Your device's screen filters and manufacturer tuning can still affect what you see.")
        // review is called before close, so the session is updated while this page is still
        // composed.
        Action("Return to my study") {
            session.review()
            close()
        }
    }
}
