/*
 * Three Compose screens and a text builder for print-colour work. PrintLab compares a chosen paper
 * colour with a press estimate and asks quiz questions. StylistPage assigns four paper colours to
 * roles and previews them in mock layouts under several simulations. ProductionPage collects a
 * colour specification, which the private specification function turns into plain text for saving
 * and export. Every screen looks up papers with `c.papers[id]` and stores `it.id` from
 * PaperPicker, so each paper's id must equal its position in the list.
 */
package com.lanlalor.colourstudio

import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PrintLab(c: StudioContent) {
    // Starts on paper index 29. `rememberSaveable` keeps the selection, the coating switch and the
    // unlock flag across configuration changes.
    val paperId = rememberSaveable { mutableIntStateOf(29) }
    val uncoated = rememberSaveable { mutableStateOf(false) }
    // Gates the result panel. It is cleared whenever the paper or the coating changes, so the user
    // must answer again before seeing the new estimate.
    val unlocked = rememberSaveable { mutableStateOf(false) }
    val paper = c.papers[paperId.intValue]
    // Recomputed on every recomposition from the current paper and coating, so the quiz answer and
    // the swatches always describe the same estimate.
    val estimate = PrintEngine.estimate(paper.hex, uncoated.value)
    Body("Predict what survives the press. Your screen is not the standard.")
    PaperPicker(c, paper.hex) {
        paperId.intValue = it.id
        unlocked.value = false
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(uncoated.value, {
            uncoated.value = it
            unlocked.value = false
        })
        Text(if (uncoated.value) "Uncoated paper" else "Coated paper")
    }
    // The correct option is derived from the estimate. A shift below 3 expects "Likely close"
    // (index 0), so a shift of 2.4 selects 0, while 3.0 or more selects "Likely to change" (1).
    // The trailing lambda sets the flag that reveals the swatches.
    Question(
        "Will this screen colour print unchanged on ordinary process paper?",
        listOf("Likely close", "Likely to change"),
        if (estimate.shift < 3) 0 else 1,
        "Compare the screen preview with the press estimate. A physical proof is still required.",
        listOf(paper.hex)
    ) { unlocked.value = true }
    if (unlocked.value) {
        Swatches(
            listOf(paper.hex, estimate.hex),
            150
        )
        // `String.format` uses the default locale, so the decimal separator can be a comma on some
        // devices.
        Body("Screen → press estimate: ΔE00 ${"%.1f".format(estimate.shift)}.")
        // These figures come from `estimate.original`, not from the estimated press colour shown
        // in the second swatch.
        Body("D50 CIELAB: L* ${"%.1f".format(estimate.original.l)}, a* ${"%.1f".format(estimate.original.a)}, b* ${"%.1f".format(estimate.original.b)}.")
    }
    Note("Eight rounded characterisation points per paper class. This is a teaching estimate, not an ICC profile or approval for production.")
    Question(
        "A card and a wall match at the window, but part ways under a warm lamp. Why?",
        listOf("The lamp is too dim", "Their spectra differ", "The card is glossy"),
        1,
        "Metamerism means a match under one light can fail under another. Specify the viewing light and test the real materials."
    )
    Question(
        "A proof differs by ΔE00 2.6 and the agreed tolerance is 2.0. Approve?",
        listOf("Approve", "Do not approve yet"),
        1,
        "The proof is outside the agreed limit. Adjust it and re-proof, or agree a new tolerance in writing."
    )
    Question(
        "Which order is responsible for a print job?",
        listOf("Screen preview, then approve", "Choose material and reference, proof, measure, agree and sign off"),
        1,
        "A screen starts the conversation. The material, viewing condition, reference and approved proof define the result."
    )
}

@Composable
fun StylistPage(c: StudioContent, s: StudioStore) {
    val briefIndex = rememberSaveable { mutableIntStateOf(0) }
    val brief = c.briefs[briefIndex.intValue]
    // The brief's "start" object is read on every recomposition, but the four `rememberSaveable`
    // initialisers run only once. Switching briefs therefore updates the roles only through the
    // chip handler below.
    val initial = objectValue(brief, "start")
    // The fallbacks 25, 6, 14 and 36 apply only on first composition, when the start object lacks
    // a key.
    val dominant = rememberSaveable { mutableIntStateOf(initial.optInt("dominant", 25)) }
    val secondary = rememberSaveable { mutableIntStateOf(initial.optInt("secondary", 6)) }
    val accent = rememberSaveable { mutableIntStateOf(initial.optInt("accent", 14)) }
    val text = rememberSaveable { mutableIntStateOf(initial.optInt("text", 36)) }
    val role = rememberSaveable { mutableIntStateOf(0) }
    val preview = rememberSaveable { mutableStateOf("Poster") }
    val vision = rememberSaveable { mutableStateOf("Standard") }
    val context = LocalContext.current

    // Role order is fixed: 0 dominant, 1 secondary, 2 accent, 3 text. `colours` and `shown` use
    // the same indices throughout the page.
    val ids = listOf(dominant.intValue, secondary.intValue, accent.intValue, text.intValue)
    val colours = ids.map { c.papers[it].hex }
    // Colours as they appear under the selected preview profile
    val shown = colours.map { hex ->
        when (vision.value) {
            "Greyscale" -> ColourEngine.hex(Lab(ColourEngine.lab(hex).l, 0.0, 0.0))
            "Other eyes" -> ColourEngine.simulate(hex, Vision.deuteranopia)
            "Print" -> PrintEngine.estimate(hex, brief.text("condition") == "uncoated").hex
            else -> hex
        }
    }

    Page {
        Eyebrow("Four papers, four roles")
        Title("Palette Stylist.")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            c.briefs.forEachIndexed { index, item ->
                FilterChip(briefIndex.intValue == index, {
                    briefIndex.intValue = index
                    // Resets all four roles to the new brief's start values. `optInt` is called
                    // here without fallbacks, unlike the initial values above.
                    val v = objectValue(item, "start")
                    dominant.intValue = v.optInt("dominant")
                    secondary.intValue = v.optInt("secondary")
                    accent.intValue = v.optInt("accent")
                    text.intValue = v.optInt("text")
                }, label = { Text(item.text("title")) })
            }
        }
        Body(brief.text("client"))
        Note(brief.text("caution"))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("Poster", "Packaging", "Textile", "Interior", "Screen").forEach {
                FilterChip(preview.value == it, { preview.value = it }, label = { Text(it) })
            }
        }
        Box(
            Modifier.fillMaxWidth().height(240.dp).background(colour(shown[0])).padding(24.dp),
            Alignment.TopStart
        ) {
            when (preview.value) {
                "Textile" -> Canvas(Modifier.fillMaxSize()) { repeat(13) { drawLine(colour(shown[1]), Offset(it * 40f, 0f), Offset(it * 40f + 100, size.height), 15f); drawLine(colour(shown[2]), Offset(0f, it * 35f), Offset(size.width, it * 35f), 8f) } }
                "Interior" -> Row(Modifier.fillMaxSize()) { Box(Modifier.weight(2f).fillMaxHeight().background(colour(shown[1]))); Box(Modifier.weight(1f).fillMaxHeight().background(colour(shown[2]))) }
                else -> Column { Text(if (preview.value == "Packaging") "MONSOON\nTEA" else if (preview.value == "Screen") "A quiet moment." else "OPEN\nSTUDIO", color = colour(shown[3]), fontSize = 32.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(20.dp)); Box(Modifier.width(100.dp).height(34.dp).background(colour(shown[2]))); Text(strings(array(brief, "mood")).joinToString(" · ").ifBlank { "Colour in context" }, color = colour(shown[3])) }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("Standard", "Greyscale", "Other eyes", "Print").forEach {
                FilterChip(vision.value == it, { vision.value = it }, label = { Text(it) })
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf("Dominant", "Secondary", "Accent", "Text").forEachIndexed { index, label ->
                FilterChip(role.intValue == index, { role.intValue = index }, label = { Text(label) })
            }
        }
        // The picker highlights the colour of the selected role, and the chosen paper's id is
        // written only to that role's state.
        PaperPicker(c, colours[role.intValue]) {
            when (role.intValue) {
                0 -> dominant.intValue = it.id
                1 -> secondary.intValue = it.id
                2 -> accent.intValue = it.id
                3 -> text.intValue = it.id
            }
        }
        // Contrast uses the unsimulated colours, so these ratios do not change when a vision chip
        // is selected.
        Body("Text on dominant: ${"%.2f".format(ColourEngine.contrast(colours[3], colours[0]))}:1. Accent on dominant: ${"%.2f".format(ColourEngine.contrast(colours[2], colours[0]))}:1.")
        Note("Print and colour-vision previews are approximations. Review the complete design and actual output.")
        Action("Save this palette") {
            val title = brief.text("title")
            // Saves the raw role colours, not the simulated ones, in role order.
            s.entry(title, colours, "Dominant ${colours[0]}, secondary ${colours[1]}, accent ${colours[2]}, text ${colours[3]}.", "palette")
            // Also passes the colours and the content to `recordColours` on the store.
            s.recordColours(colours, c)
            Toast.makeText(context, "Palette saved", Toast.LENGTH_SHORT).show()
        }
        // Exports name and hex pairs in the same dominant, secondary, accent, text order.
        PaletteExportControls(brief.text("title"), ids.map { c.papers[it].name to c.papers[it].hex })
    }
}

@Composable
fun ProductionPage(c: StudioContent, s: StudioStore) {
    val project = rememberSaveable { mutableStateOf("From feed to menu") }
    val reference = rememberSaveable { mutableStateOf("") }
    val decision = rememberSaveable { mutableStateOf("") }
    val tolerance = rememberSaveable { mutableStateOf("2.0") }
    // Starts on paper index 26, with uncoated paper selected.
    val paperId = rememberSaveable { mutableIntStateOf(26) }
    val uncoated = rememberSaveable { mutableStateOf(true) }
    val proofChecked = rememberSaveable { mutableStateOf(false) }
    val measurementChecked = rememberSaveable { mutableStateOf(false) }
    val paper = c.papers[paperId.intValue]
    val context = LocalContext.current
    val lab = PrintEngine.lab50(paper.hex)
    val toleranceValue = tolerance.value.toDoubleOrNull()
    // Every condition must hold. For example, a tolerance of "0" or "-1" fails the positivity
    // test, and leaving either checkbox unticked also blocks saving.
    val valid = reference.value.isNotBlank() && decision.value.isNotBlank() && toleranceValue != null && toleranceValue > 0 && proofChecked.value && measurementChecked.value
    // Rebuilt on every recomposition, so saving and both exports always use the fields as they
    // currently stand.
    val details = specification(paper, lab, project.value, uncoated.value, reference.value, decision.value, tolerance.value, proofChecked.value, measurementChecked.value)

    Page {
        Eyebrow("A physical standard")
        Title("From feed to menu.")
        Body("Issue a colour specification with a material, physical reference and proof plan.")
        OutlinedTextField(project.value, { project.value = it }, Modifier.fillMaxWidth(), label = { Text("Project name") })
        PaperPicker(c, paper.hex) {
            paperId.intValue = it.id
        }
        Row(verticalAlignment = Alignment.CenterVertically) { Switch(uncoated.value, { uncoated.value = it }); Text(if (uncoated.value) "Uncoated paper" else "Coated paper") }
        OutlinedTextField(reference.value, { reference.value = it }, Modifier.fillMaxWidth(), label = { Text("Agreed physical reference") })
        OutlinedTextField(decision.value, { decision.value = it }, Modifier.fillMaxWidth(), label = { Text("Production decision") }, minLines = 2)
        OutlinedTextField(tolerance.value, { tolerance.value = it }, Modifier.fillMaxWidth(), label = { Text("Maximum ΔE00 tolerance") })
        Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(proofChecked.value, { proofChecked.value = it }); Text("I have checked a physical proof") }
        Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(measurementChecked.value, { measurementChecked.value = it }); Text("I have checked the measurement") }
        Body("D50 preview: L* ${"%.1f".format(lab.l)}, a* ${"%.1f".format(lab.a)}, b* ${"%.1f".format(lab.b)}.")
        // Passes `valid` to Action, so the enabled state follows the checks above.
        Action("Save issued specification", valid) {
            s.entry(project.value, listOf(paper.hex), details, "specification")
            Toast.makeText(context, "Specification saved", Toast.LENGTH_SHORT).show()
        }
        // Unlike saving, these export buttons do not depend on `valid`, so an incomplete draft can
        // still be written out.
        OutlinedButton({ Exports.text(context, project.value, details) }) { Text("Save as text") }
        OutlinedButton({ Exports.pdf(context, project.value, details, listOf(paper.hex)) }) { Text("Save as PDF") }
        Note("A draft is not an approved colour standard. Use an agreed measured physical reference. No licensed commercial colour library is included.")
    }
}

/**
 * Builds one newline-separated record. It includes the tolerance exactly as typed rather than the
 * parsed number, and D50 Lab to two decimals where the screen shows one. The proof and measurement
 * flags are written as true or false, and the viewing condition and closing disclaimer are fixed.
 */
private fun specification(
    paper: Paper,
    lab: Lab,
    project: String,
    uncoated: Boolean,
    reference: String,
    decision: String,
    tolerance: String,
    proof: Boolean,
    measurement: Boolean
): String = "$project\n${paper.name} ${paper.hex}\nCIELAB D50: ${"%.2f %.2f %.2f".format(lab.l, lab.a, lab.b)}\nMaterial: ${if (uncoated) "uncoated" else "coated"} paper\nPhysical reference: $reference\nDecision: $decision\nTolerance: ΔE00 $tolerance\nViewing: D50 viewing booth, neutral grey surround\nPhysical proof checked: $proof\nMeasurement checked: $measurement\nScreen values and press estimates cannot approve production colour."
