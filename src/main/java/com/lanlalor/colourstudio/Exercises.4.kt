package com.lanlalor.colourstudio

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun InteractionLab(id: String, role: String, c: StudioContent, s: StudioStore, vm: ChatViewModel, onOpen: (Int) -> Unit) {
    val ctx = LocalContext.current
    val sample = remember { mutableIntStateOf(0) }
    val a = remember { mutableIntStateOf(1) }
    val b = remember { mutableIntStateOf(2) }
    val other = remember { mutableIntStateOf(3) }
    val active = remember { mutableIntStateOf(0) }
    // The question paper is chosen from the full paper index range, first to last.
    val q = c.papers[variantOf(s, id, 0, c.papers.lastIndex)]
    // The sample state holds a paper index, so it must stay within the bounds of c.papers.
    val p = c.papers[sample.intValue]
    val bg = activeColour(active, sample, a, b, other, c)
    val mode = lessonDark(s, id)
    val panel = studioPanel(mode)
    val stroke = studioStroke(mode)
    // Keyed on id, so these answers reset when the lesson changes, while the slot selections above
    // persist.
    val prediction = remember(id) { mutableStateOf("") }
    val committed = remember(id) { mutableStateOf(false) }
    val reveal = remember(id) { mutableStateOf(false) }
    val observation = remember(id) { mutableStateOf("") }

    fun respond(choice: String, warm: Boolean) {
        // Any label outside the four comparison answers is ignored, so nothing is revealed or
        // saved for it.
        if (choice !in listOf("Better", "Worse", "Same", "Very different")) return
        val start = if (warm) c.warmEndpoint() else c.coolEndpoint()
        // A warm answer tests free paper A and a cool answer tests free paper B, each against its
        // matching endpoint.
        val target = if (warm) a.intValue else b.intValue
        val next = dominantContrastTransfer(switched(choice, q.id), start, target, c)
        // Only the text after "Recommendation: " in any stored learning result is kept; if that
        // text is blank, the freshly computed transfer is saved instead, so an earlier
        // recommendation is never overwritten.
        val existingDetail = c.item(id)?.optString("learningResult").orEmpty().substringAfter("Recommendation: ")
        val result = "Learning result: " + switched(choice, homeColourName(id))
        reveal.value = true
        // The reveal is shown but the commit flag is reset, so the next comparison needs a fresh
        // observation before it can be committed.
        committed.value = false
        saveStudy(s, c, id, p, result, if (existingDetail.isBlank()) "Recommendation: $next" else "Recommendation: $existingDetail", q, ctx, a, b, prediction, observation)
    }
    ConceptSheet(c, id, s, vm, onOpen)
    StudioCard(ctx.getString(R.string.page_interaction_lab_question), role, mode) {
        LessonStats(s, id, c)
        Text(getString(ctx, R.string.book_lab_result), color = MaterialTheme.colorScheme.secondary, fontWeight = FontWeight.SemiBold)
        ColourStage(listOf(p) + c.pair(role), q, "background contrast")
        Panel(Modifier.fillMaxWidth().background(bg, RoundedCornerShape(8.dp)).border(1.dp, stroke, RoundedCornerShape(8.dp)).padding(18.dp)) {
            Text(getString(ctx, R.string.text_colour_same_label, p.english.replaceFirstChar { it.uppercase() }), color = c.readableText(p, mode), fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(getString(ctx, R.string.card_hidden_colour), color = c.readableText(p, mode), fontSize = 13.sp)
        }
        Text(getString(ctx, R.string.exercise_trap_check), color = golden(mode), fontWeight = FontWeight.Bold)
        Goal(getString(ctx, R.string.lab_goal_shared_colour))
        // Slot order: 0 = sample, 1 = free paper A, 2 = free paper B, 3 = other
        Row(horizontalArrangement = Arrangement.spacedBy(CompactSpacing), verticalAlignment = Alignment.CenterVertically) {
            listOf("Sample", "A", "B", "Other").forEachIndexed { i, label ->
                MicroButton(label, active.intValue == i, { active.intValue = i }, mode)
            }
        }
        ColourClassPicker(c, s, id, mode, "Text to classify", sample.intValue, setSample = { paper -> pickPaper(active, sample, a, b, other, committed, reveal, paper) }, hidden = emptySet(), layer = ColourLayer.REALISTIC, clearFeedback = { committed.value = false; reveal.value = false })
        Row(horizontalArrangement = Arrangement.spacedBy(CompactSpacing), verticalAlignment = Alignment.CenterVertically) {
            Text(getString(ctx, R.string.lab_classify_warm_or_cool), style = MaterialTheme.typography.bodyMedium, color = studioText(mode).copy(alpha = 0.84f), modifier = Modifier.weight(1f))
            MicroButton(getString(ctx, R.string.button_learn), false, { onOpen(Rules.LAYERS) }, mode)
        }
        // This mirrors the "Test B" / "Test A" choice in the proof prompt below, so both always
        // name the same free paper.
        val editTarget = if (active.intValue == 2) b else a
        // The edit picker targets B only while slot 2 is active; every other slot, including
        // sample and other, edits A. A and B are hidden from the choices, so the picker cannot
        // offer a paper already in either free slot.
        ColourClassPicker(c, s, id, mode, "Free paper", editTarget.intValue, setSample = { paper -> pickPaper(active, sample, a, b, other, committed, reveal, paper) }, editMode = true, hidden = setOf(a.intValue, b.intValue), clearFeedback = { committed.value = false; reveal.value = false })
        // Prediction is enabled only on the sample and other slots.
        Predict(prediction, active.intValue == 0 || active.intValue == 3, { prediction.value = it }, mode)
        // Observation is enabled only on the other slot, so a prediction can be written before the
        // observation.
        Observe(committed, observation, active.intValue != 0 && active.intValue != 1 && active.intValue != 2, { observation.value = it }, mode)
        // Committing needs a non-blank observation; a blank or whitespace-only observation leaves
        // the button disabled.
        TextButton(onClick = { committed.value = true }, enabled = observation.value.isNotBlank(), colors = ButtonDefaults.textButtonColors(contentColor = lilac(mode))) { Text(getString(ctx, R.string.lab_compare_prediction)) }
        Comparison(role, prediction.value, observation.value, reveal.value, committed.value, c, false)
        Panel(Modifier.fillMaxWidth().background(panel, RoundedCornerShape(8.dp)).border(1.dp, stroke, RoundedCornerShape(8.dp)).padding(CompactPadding)) {
            Text("Proof prompt", color = golden(mode), fontWeight = FontWeight.SemiBold)
            Text("Free paper A=${c.papers[a.intValue].english}, B=${c.papers[b.intValue].english}. Test ${if (active.intValue == 2) "B" else "A"} against ${p.english}. Hidden warm endpoint=${c.papers[c.warmEndpoint()].english}; hidden cool endpoint=${c.papers[c.coolEndpoint()].english}.", fontSize = 13.sp, color = studioText(mode).copy(alpha = 0.78f))
            Goal("Find which free paper connects to the same hidden warm or cool endpoint as the text.")
            Text(getString(ctx, R.string.prompt_prediction), color = golden(mode))
            Text(getString(ctx, R.string.prompt_observation), color = golden(mode))
        }
        ComparisonButtons(id, Rules.ENDPOINT, getString(ctx, R.string.relation_toward_same_warm), getString(ctx, R.string.relation_toward_same_cool), ::respond)
        TextButton(onClick = { reveal.value = true }, enabled = !reveal.value, colors = ButtonDefaults.textButtonColors(contentColor = lilac(mode))) { Text(getString(ctx, R.string.lab_reveal_hidden_relation)) }
        SaveSessionButton(id, c, s, p, sample, active, committed, reveal, prediction, observation, mode)
    }
}

// Puts the picked paper into the active slot and clears any previous feedback.
private fun pickPaper(active: MutableIntState, sample: MutableIntState, a: MutableIntState, b: MutableIntState, other: MutableIntState, committed: MutableState<Boolean>, reveal: MutableState<Boolean>, paper: Paper) {
    // An active value outside 0..3 changes no slot, but the feedback below is still cleared.
    when (active.intValue) {
        0 -> sample.intValue = paper.id
        1 -> a.intValue = paper.id
        2 -> b.intValue = paper.id
        3 -> other.intValue = paper.id
    }
    // Any change of paper invalidates the earlier commit and reveal, so both reset whichever slot
    // changed.
    committed.value = false
    reveal.value = false
}

private fun saveStudy(s: StudioStore, c: StudioContent, id: String, p: Paper, result: String, detail: String, q: Paper, context: Context, a: MutableIntState, b: MutableIntState, prediction: MutableState<String>, observation: MutableState<String>) {
    s.entry(
        c.item(id)!!.text("title"),
        listOf(p.hex, c.papers[a.intValue].hex, c.papers[b.intValue].hex),
        "Prediction: ${prediction.value}\nObservation: ${observation.value}\n$result\n$detail"
    )
    // The recorded colours add the question paper after the sample, giving four hex values in all.
    s.recordColours(listOf(p.hex, q.hex, c.papers[a.intValue].hex, c.papers[b.intValue].hex), c)
    Toast.makeText(context, "Study saved in Notebook", Toast.LENGTH_SHORT).show()
}
