/*
 * Opens the Android settings page for a display topic by trying an ordered list of intent actions
 * until one launches. open wraps each launch so that a missing or blocked page counts as a
 * failure. It then shows a Toast when every action failed, or when only a fallback page opened.
 */
package com.lanlalor.colourstudio

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast

/** Settings actions, tried in most-specific order. */
object DisplaySettings {
    /** Ordered fallbacks tried until one resolves. */
    fun actions(setting: DisplaySetting): List<String> = when (setting) {
        // Night display has no Settings constant here, so its action string is given literally.
        DisplaySetting.NIGHT_LIGHT -> listOf(
            "android.settings.NIGHT_DISPLAY_SETTINGS",
            Settings.ACTION_DISPLAY_SETTINGS,
            Settings.ACTION_SETTINGS,
        )
        DisplaySetting.COLOUR_MODE -> listOf(
            Settings.ACTION_DISPLAY_SETTINGS,
            Settings.ACTION_SETTINGS,
        )
        DisplaySetting.ACCESSIBILITY -> listOf(
            Settings.ACTION_ACCESSIBILITY_SETTINGS,
            Settings.ACTION_SETTINGS,
        )
        // Bedtime offers only the main page.
        DisplaySetting.BEDTIME -> listOf(Settings.ACTION_SETTINGS)
    }

    /**
     * firstOrNull stops at the first action whose launch returns true, so later actions are never
     * tried; it returns null when every launch returns false.
     */
    fun firstAvailable(
        setting: DisplaySetting,
        launch: (String) -> Boolean,
    ): String? = actions(setting).firstOrNull(launch)

    fun open(context: Context, setting: DisplaySetting) {
        val used = firstAvailable(setting) { action ->
            try {
                val intent = Intent(action)
                // When activityOrNull returns null, the context cannot start an activity in its
                // own task, so NEW_TASK is added.
                if (context.activityOrNull() == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                true
            } catch (_: ActivityNotFoundException) {
                // A missing handler and a blocked handler are treated alike, so the next action is
                // tried.
                false
            } catch (_: SecurityException) {
                // Fall through to the next action.
                false
            }
        }
        when {
            // When the first action succeeds, no Toast is shown. For example, NIGHT_LIGHT that
            // reaches only ACTION_DISPLAY_SETTINGS gets the second message.
            used == null -> Toast.makeText(
                context,
                "Open your phone's Settings and look under Display or Accessibility.",
                Toast.LENGTH_LONG,
            ).show()
            // A fallback page was opened; the option may be named differently there.
            used != actions(setting).first() -> Toast.makeText(
                context,
                "Look for this option in your phone's settings. Names vary by device.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
