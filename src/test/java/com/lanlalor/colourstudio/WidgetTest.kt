/*
 * Renders the two home-screen widgets through Robolectric's AppWidgetManager shadow and checks
 * their texts, three colour swatches and tap target. check creates a widget of the given provider
 * class, reads the views it produced from the studio_widget layout, then clicks the root and
 * inspects the activity the click started. NextStepWidget is passed where a DailyWidget class is
 * expected, so it is a DailyWidget subclass.
 */
package com.lanlalor.colourstudio

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WidgetTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * hexes holds up to three colours. Missing swatches are expected to be transparent, so an
     * empty list expects three transparent backgrounds.
     */
    private fun check(widget: Class<out DailyWidget>, heading: String, detail: String, hexes: List<String>, link: String) {
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val view = manager.getViewFor(manager.createWidget(widget, R.layout.studio_widget))
        assertEquals(heading, view.findViewById<TextView>(R.id.widget_heading).text.toString())
        assertEquals(detail, view.findViewById<TextView>(R.id.widget_detail).text.toString())
        assertEquals(hexes.map(Color::parseColor) + List(3 - hexes.size) { Color.TRANSPARENT },
            listOf(R.id.widget_a, R.id.widget_b, R.id.widget_c).map { (view.findViewById<View>(it).background as ColorDrawable).color })
        view.findViewById<View>(R.id.widget_root).performClick()
        // The started activity is read from the application shadow, which records the intent the
        // click launched.
        val started = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(link, started.dataString)
    }

    @Test fun dailyWidgetShowsTodaysPuzzleAndOpensIt() {
        val date = LocalDate.now()
        val round = DailyPuzzle.rounds(date, StudioContent(context).papers).first()
        // The detail joins the puzzle number with the first round's prompt, and the swatches are
        // that round's samples.
        check(DailyWidget::class.java, "Today's colour", "Puzzle ${DailyPuzzle.number(date)} · ${round.prompt}", round.samples, "colourstudio://daily")
    }

    @Test fun nextStepWidgetShowsTheFirstStepNotCompleted() {
        // With only "hook" completed, the widget names the next step, shows its three colours and
        // links to its exercise.
        StudioStore(context).set("completed", JSONArray(listOf("hook")))
        check(NextStepWidget::class.java, "Next step", "Where colour lives", listOf("#B81D3A", "#6A1FC8", "#3E9E48"), "colourstudio://exercise/whatIsColour")
        // Once every milestone id is completed, the widget says all steps are done, shows no
        // swatches and links to Learn.
        StudioStore(context).set("completed", JSONArray(StudioContent(context).milestones.map { it.text("id") }))
        check(NextStepWidget::class.java, "Next step", "Every guided step is complete.", emptyList(), "colourstudio://learn")
    }
}
