package com.lanlalor.colourstudio

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.RemoteViews
import java.time.LocalDate

/** Home-screen widget with today's puzzle; NextStepWidget switches it to the next guided step. */
open class DailyWidget : AppWidgetProvider() {
    open val nextStep = false

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val content = StudioContent(context)
        val views = RemoteViews(context.packageName, R.layout.studio_widget)
        val hexes: List<String>
        val link: String
        if (nextStep) {
            val completed = StudioStore(context).completed
            val milestone = content.milestones.firstOrNull { it.text("id") !in completed }
            views.setTextViewText(R.id.widget_heading, "Next step")
            views.setTextViewText(R.id.widget_detail, milestone?.text("title") ?: "Every guided step is complete.")
            // A milestone's colours are the chips of the review cards it unlocks.
            hexes = content.root.array("review").objects().filter { it.text("requires") == milestone?.text("id") }
                .flatMap { card -> card.array("chips").objects().map { it.text("hex") } }.distinct()
            link = if (milestone == null) "colourstudio://learn" else "colourstudio://exercise/${content.milestoneItem(milestone.text("id"))}"
        } else {
            val date = LocalDate.now()
            val round = DailyPuzzle.rounds(date, content.papers).first()
            views.setTextViewText(R.id.widget_heading, "Today's colour")
            views.setTextViewText(R.id.widget_detail, "Puzzle ${DailyPuzzle.number(date)} · ${round.prompt}")
            hexes = round.samples
            link = "colourstudio://daily"
        }
        // A swatch without a colour is cleared, so an earlier update's colour does not linger.
        listOf(R.id.widget_a, R.id.widget_b, R.id.widget_c).forEachIndexed { i, id ->
            views.setInt(id, "setBackgroundColor", hexes.getOrNull(i)?.let(Color::parseColor) ?: Color.TRANSPARENT)
        }
        val open = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, if (nextStep) 5 else 4, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        manager.updateAppWidget(ids, views)
    }
}
