/*
 * Handles two broadcasts. A boot broadcast only reschedules the review alarm. Any other broadcast
 * posts a reminder, but only if the "reminders" flag is set and notification permission is
 * granted.
 */
package com.lanlalor.colourstudio

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class ReminderReceiver : BroadcastReceiver() {
    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context, intent: Intent) {
        val store = StudioStore(context)
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) { Reminders.schedule(context, store); return }
        if (!store.flag("reminders") ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating the channel on every alarm is harmless, because Android ignores re-creating an
        // existing channel.
        manager.createNotificationChannel(
            NotificationChannel("reviews", "Colour review reminders",
                NotificationManager.IMPORTANCE_DEFAULT)
        )
        val open = PendingIntent.getActivity(
            context, 2,
            Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("colourstudio://review")),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The fixed id 1 means a new reminder replaces any earlier one that has not been
        // dismissed.
        manager.notify(1, NotificationCompat.Builder(context, "reviews")
            .setSmallIcon(R.drawable.ic_hunt)
            .setContentTitle("An idea is ready to revisit")
            .setContentText("A short colour review can help you notice it again.")
            .setContentIntent(open).setAutoCancel(true).build())
    }
}
