/*
 * Routes an exercise id to the composable that renders it, building a shared page for ids without
 * a dedicated screen. That page shows the item's kind, title and subtitle, picks a lab or falls
 * back to the lesson reading or subtitle, then offers milestone completion through the store and a
 * button that calls onDisplayCheck.
 */
package com.lanlalor.colourstudio

import android.widget.Toast
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject

// Picks the screen for an exercise id; ids without their own screen show their lab inside a page.
@Composable
fun ExercisePage(id: String, c: StudioContent, s: StudioStore, n: Navigator, onDisplayCheck: () -> Unit) {
    when (id) {
        "stylist" -> StylistPage(c, s)
        "photoPalette" -> PhotoPage(c, s)
        "productionBrief" -> ProductionPage(c, s)
        "studyPlates" -> PortfolioPage(s)
        "cameraHunt", "otherEyes" -> CameraPage(id, c, s)
        else -> {
            // Ids with no content item render nothing, because the return leaves the composable
            // early.
            val item = c.item(id) ?: return
            // Read during composition, because the toast runs later inside the click handler.
            val context = LocalContext.current
    Page {
        Eyebrow(item.text("kind")); Title(item.text("title")); Note(item.text("subtitle"))
        when (id) {
            "whatIsColour" -> LightLab(c)
            "models" -> ModelsLab()
            "screenToPrint" -> PrintLab(c)
            "attributes" -> AttributesLab(c)
            "harmony" -> HarmonyLab(c)
            "meaning" -> MeaningLab(c)
            "afterimage" -> AfterimageLab()
            "colourMemory" -> MemoryLab(c)
            "buttonBrief", "dataBrief", "posterBrief" -> DesignLab(id, c, s)
            "stickyNote", "oneBecomesTwo", "twoBecomeOne", "vanishingBoundary" -> InteractionLab(id, c, s)
            else -> c.lesson(item.text("lessonID"))?.let { ReadingLab(it) } ?: Body(item.text("subtitle"))
        }
        HorizontalDivider()
        // Takes the first milestone mapped to this id; steps without one get no completion action.
        val milestone = c.milestones.firstOrNull { c.milestoneItem(it.text("id")) == id }
        // The label follows the store state, but clicking completes the milestone and shows the
        // toast even when it is already done.
        if (milestone != null) Action(if (s.completed.contains(milestone.text("id"))) "Step completed" else "Mark this step complete", onClick = { s.complete(milestone.text("id")); Toast.makeText(context, "Learning progress saved", Toast.LENGTH_SHORT).show() })
        TextButton(onDisplayCheck) {
    Text(
        text = "Sprawdź, co zrozumiałeś",
        style = MaterialTheme.typography.labelLarge,
    )
}    }
        }
    }
}
