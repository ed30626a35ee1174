/*
 * Keeps at most one review alarm. It is aimed at the earliest "due" entry, on that day or today,
 * at the stored reminder time.
 */
package com.lanlalor.colourstudio

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

object Reminders {
    /**
     * Each call builds the same intent and request code, so cancel matches the alarm that schedule
     * set.
     */
    private fun pending(context: Context) = PendingIntent.getBroadcast(context, 1,
        Intent(context, ReminderReceiver::class.java).setAction("colourstudio.REVIEW"),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    fun cancel(context: Context) = context.getSystemService(AlarmManager::class.java).cancel(pending(context))
    fun schedule(context: Context, store: StudioStore) {
        cancel(context)
        if (!store.flag("reminders")) return
        val review = store.state.objectValue("review")
        val earliest = review.keys().asSequence()
            .map { review.getJSONObject(it).optDouble("due") }.minOrNull() ?: return
        // If the stored time cannot be parsed, it falls back to 18:00.
        val reminderTime = runCatching { LocalTime.parse(store.text("reminder-time", "18:00")) }.getOrDefault(LocalTime.of(18, 0))
        // The due value is in seconds. It is offset by 978307200 and multiplied by 1000 to get
        // epoch milliseconds.
        val dueDay = Instant.ofEpochMilli(((earliest + 978307200) * 1000).toLong()).atZone(ZoneId.systemDefault()).toLocalDate()
        val today = ZonedDateTime.now()
        var target = maxOf(dueDay, today.toLocalDate()).atTime(reminderTime).atZone(ZoneId.systemDefault())
        // Example: a due day in the past with the clock at 19:00 and an 18:00 time gives today
        // 18:00, which has passed, so the alarm goes tomorrow.
        if (!target.isAfter(today)) target = target.plusDays(1)
        context.getSystemService(AlarmManager::class.java)
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target.toInstant().toEpochMilli(), pending(context))
    }
}
