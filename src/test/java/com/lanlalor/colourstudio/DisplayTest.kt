package com.lanlalor.colourstudio

import android.app.Application
import android.app.Presentation
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class DisplayTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private fun link(to: String) = Intent(Intent.ACTION_VIEW, Uri.parse("colourstudio://$to"))
    private fun open(to: String) = Robolectric.buildActivity(MainActivity::class.java, link(to)).setup()
    private fun text(text: String) = rule.onAllNodesWithText(text).onFirst()
    private fun tap(text: String) = text(text).performScrollTo().performClick()
    private fun back(studio: ActivityController<MainActivity>) { studio.get().onBackPressedDispatcher.onBackPressed(); rule.waitForIdle() }

    @Test fun settingsButtonsFallBackInOrderAndSayWhereToLook() {
        // Pages not installed throw ActivityNotFoundException, as on a phone.
        shadowOf(app).checkActivities(true)
        open("display")
        val specific = listOf("android.settings.NIGHT_DISPLAY_SETTINGS", Settings.ACTION_DISPLAY_SETTINGS, Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_SETTINGS)
        val (night, screen, access, main) = specific
        fun expect(vararg opened: String?) = listOf("Night Light", "screen mode", "accessibility", "Bedtime").forEachIndexed { i, page ->
            ShadowToast.reset()
            tap("Open $page settings")
            assertEquals(page, opened[i], shadowOf(app).nextStartedActivity?.action)
            assertEquals(page, when (opened[i]) { null -> "Open your phone's Settings and look under Display or Accessibility."; specific[i] -> null; else -> "Look for this option in your phone's settings. Names vary by device." }, ShadowToast.getTextOfLatestToast())
        }
        fun install(vararg actions: String) = actions.forEach { shadowOf(app.packageManager).addResolveInfoForIntent(Intent(it), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = it } }) }
        expect(null, null, null, null)
        install(main); expect(main, main, main, main)
        install(screen, access); expect(screen, screen, access, main)
        install(night); expect(night, screen, access, main)
    }

    @Test fun noticeShowsInExercisesUntilDismissedAndComesBackWithInversion() {
        val studio = open("today")
        text("Before comparing colours").assertDoesNotExist()
        studio.newIntent(link("exercise/harmony"))
        text("Before comparing colours").assertExists()
        assertEquals(BRIGHTNESS_OVERRIDE_NONE, studio.get().window.attributes.screenBrightness, 0f)
        text("Not now").performClick()
        text("Before comparing colours").assertDoesNotExist()
        Settings.Secure.putString(app.contentResolver, "accessibility_display_inversion_enabled", "1")
        shadowOf(Looper.getMainLooper()).idle()
        text("Colour inversion is on").assertExists()
        text("Check display").performClick()
        text("Give colour a fair chance.").assertExists()
    }

    @Test fun steadyBrightnessHoldsInsideAnExerciseAndIsRestoredOnLeaving() {
        StudioStore(app).apply { set("steady-brightness", true); set("exercise-brightness", 35) }
        val studio = open("exercise/harmony")
        fun brightness() = studio.get().window.attributes.screenBrightness
        rule.waitForIdle()
        assertEquals(0.35f, brightness(), 0f)
        studio.pause(); assertEquals(BRIGHTNESS_OVERRIDE_NONE, brightness(), 0f)
        studio.resume(); assertEquals(0.35f, brightness(), 0f)
        back(studio); assertEquals(BRIGHTNESS_OVERRIDE_NONE, brightness(), 0f)
    }

    @Test fun projectorShowsTheLabPlateOnAPresentationDisplayUntilTheLabCloses() {
        StudioStore(app).set("projector", true)
        val studio = open("exercise/stickyNote")
        rule.waitForIdle()
        assertNull(ShadowDialog.getLatestDialog())
        // Type 2, TYPE_EXTERNAL: Robolectric flags it FLAG_PRESENTATION.
        ShadowDisplayManager.addDisplay("w640dp-h360dp", 2)
        shadowOf(Looper.getMainLooper()).idle()
        val shown = ShadowDialog.getLatestDialog() as Presentation
        val plate = shown.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        fun colours() = plate.javaClass.getMethod("getColours").apply { isAccessible = true }.invoke(plate)
        assertEquals(listOf("#BAC96C", "#BAC96C", "#1B1E26", "#FAFAF8"), colours())
        listOf("A clear shift", "Commit and compare", "Remove the grounds").forEach(::tap); rule.waitForIdle()
        assertEquals(listOf("#BAC96C", "#BAC96C", "#7F7F7F", "#7F7F7F"), colours())
        back(studio)
        assertFalse(shown.isShowing)
    }
}
