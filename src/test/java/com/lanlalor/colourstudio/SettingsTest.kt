/*
 * Tests the Settings page. A backup is exported, a reset keeps settings, the backup is restored,
 * and a backup holding a suggestions log is refused; then reminders follow the notification
 * permission, set an alarm at the chosen time and post a review notification when it fires.
 * settings seeds a study, a completed step and two settings before opening Settings from home.
 * pick answers the file picker with one content URI backed by a real temp file, so export and
 * restore share it. Switches are found by position, so toggle's indexes rely on the page order
 * listed above it.
 */
package com.lanlalor.colourstudio

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A new store on each call, so checks read what was persisted.
     */
    private fun store() = StudioStore(app)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    // Switches in page order: haptics, calm, names, appearance, reminders, suggestions, projector.
    private fun toggle(index: Int) = rule.onAllNodes(isToggleable())[index].performScrollTo().performClick()

    // Today's Settings card on a store holding a study, a completed step (so cards are due) and settings.
    private fun settings(): Activity {
        // The values for names and vision are settings, which the reset in the backup test keeps.
        store().apply { entry("Warm study", listOf("#AA3311"), "A note"); complete("hook"); set("names", true); set("vision", "protanopia") }
        // Launched with no intent; Settings is then tapped on the home page.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { tap("Settings") }
    }

    private fun pick(activity: Activity, label: String, file: File) {
        tap(label)
        val shadow = shadowOf(activity)
        val uri = Uri.parse("content://backups/studio")
        // Both suppliers open the same temp file anew on each call, so one URI can be exported to
        // and then restored from; each output stream truncates the file.
        shadowOf(app.contentResolver).run { registerOutputStreamSupplier(uri) { file.outputStream() }; registerInputStreamSupplier(uri) { file.inputStream() } }
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    @Test fun backupSurvivesAResetThatKeepsSettingsAndASignalsBackupIsRefused() {
        val activity = settings()
        val file = File.createTempFile("studio", ".colourstudio")
        pick(activity, "Export a backup", file)
        assertEquals("Backup saved", toast())
        // Confirming the reset lands on a home page showing this line.
        tap("Reset studies, progress and signals"); rule.onNodeWithText("Reset").performClick()
        rule.onNodeWithText("A few minutes of looking.").assertExists()
        store().run { assertEquals(0, entries.size); assertEquals(emptySet<String>(), completed); assertTrue(flag("names")); assertEquals("protanopia", text("vision")) }
        // Switch 2 is names; turning it off shows that the restore, not the reset, brings it back.
        tap("Settings"); toggle(2); rule.waitForIdle()
        assertFalse(StudioRuntime.showNames)
        pick(activity, "Restore a backup", file)
        assertEquals("Backup restored", toast())
        assertTrue(StudioRuntime.showNames)
        store().run { assertEquals("Warm study", entries.single().text("title")); assertEquals(setOf("hook"), completed); assertEquals("protanopia", text("vision")) }
        // Overwrites the file with a backup whose files map holds learner-signals.json.
        file.writeBytes(ApplePlist.write(mapOf("format" to "Colour Studio backup", "version" to 1, "files" to mapOf("learner-signals.json" to ByteArray(1)))))
        // Calm is switched on first, so the check below shows that the refused restore left
        // settings as they were.
        toggle(1)
        pick(activity, "Restore a backup", file)
        assertEquals("This backup contains a private suggestions log", toast())
        store().run { assertEquals(1, entries.size); assertTrue(flag("calm")) }
    }

    @Test fun remindersFollowThePermissionAndTheAlarmPostsAReviewNotification() {
        val activity = settings()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val manager = app.getSystemService(NotificationManager::class.java); val notices = shadowOf(manager)
        // Switch 4 is reminders; turning it on asks for POST_NOTIFICATIONS, and a denial leaves
        // the flag off.
        toggle(4)
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.waitForIdle()
        assertFalse(store().flag("reminders"))
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        toggle(4)
        rule.onNode(hasSetTextAction()).performTextReplacement("7:30")
        tap("Set reminder time")
        // The hour must have two digits: "7:30" fails to parse, and the parser's message is shown
        // as is.
        assertEquals("Text '7:30' could not be parsed at index 0", toast())
        rule.onNode(hasSetTextAction()).performTextReplacement("07:30")
        tap("Set reminder time")
        assertEquals("07:30", store().text("reminder-time"))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The alarm is set for 07:30 in the system's zone.
        assertEquals(LocalTime.of(7, 30), Instant.ofEpochMilli(alarm.triggerAtMs).atZone(ZoneId.systemDefault()).toLocalTime())
        // Robolectric does not register manifest receivers here, so the alarm's broadcast is handed over.
        listOf("colourstudio.REVIEW", Intent.ACTION_BOOT_COMPLETED).forEach { assertEquals(ReminderReceiver::class.java.name, app.packageManager.queryBroadcastReceivers(Intent(it).setPackage(app.packageName), 0).single().activityInfo.name) }
        val fire = { intent: Intent -> ReminderReceiver().onReceive(app, intent) }
        fire(shadowOf(alarm.operation).savedIntent)
        assertEquals("colourstudio://review", shadowOf(notices.allNotifications.single().contentIntent).savedIntent.dataString)
        // Boot only reschedules; without the permission an alarm posts nothing.
        manager.cancelAll(); Reminders.cancel(app)
        fire(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Reminders.cancel cleared the alarm, so a new one at the same time shows that boot
        // rescheduled it.
        assertEquals(alarm.triggerAtMs, alarms.peekNextScheduledAlarm()!!.triggerAtMs)
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        fire(shadowOf(alarm.operation).savedIntent)
        // With notifications cancelled and the permission revoked, firing the alarm again posts
        // nothing.
        assertEquals(0, notices.size())
    }
}
