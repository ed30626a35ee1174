/*
 * Compose screens for colour practice: a two-sided context plate, a one-shot multiple-choice
 * question, a three-round daily puzzle, a reorderable list of papers, an untimed endless sorting
 * round and mission pages with order, context and print mechanics. Progress goes through
 * StudioStore under keys such as daily-<date>, endless-level, endless-order, draft-<id> and
 * mission-<id>. Each page reads its saved keys when it composes and writes them back after each
 * user action, so a page resumes where it was left. SortControls is shared by the endless and
 * mission pages; it only hands a reordered list back, and the caller stores it and persists it.
 */
package com.lanlalor.colourstudio

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Draws two halves side by side, each a ground colour with a 62dp sample square centred on it;
 * with reveal set, both grounds become the neutral grey so the samples can be compared without
 * context.
 */
@Composable
fun ContextPlate(
    sampleA: String,
    sampleB: String,
    groundA: String,
    groundB: String,
    reveal: Boolean = false
) {
    val grey = "#7F7F7F"
    // SideEffect runs after every successful recomposition, so Projector.plate is given the
    // current colours each time; on reveal it gets the same grey that replaces the grounds on
    // screen.
    SideEffect { Projector.plate(sampleA, sampleB, if (reveal) grey else groundA, if (reveal) grey else groundB) }
    // Keyed on Unit, so this runs once when the plate enters composition, and the returned
    // effect's disposal runs when the plate leaves it.
    DisposableEffect(Unit) { ProjectorHideEffect() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp)
            .background(Color(0xFF7F7F7F))
    ) {
        // Index 0 is the left half and index 1 the right; the index is used only to word the
        // description.
        listOf(sampleA to groundA, sampleB to groundB).forEachIndexed { index, (sample, ground) ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(if (reveal) Color(0xFF7F7F7F) else ground.colour())
                    .semantics(mergeDescendants = false) {
                        contentDescription = "${if (index == 0) "Left" else "Right"} sample, $sample, on ${if (reveal) "neutral grey" else ground}"
                    },
                contentAlignment = Alignment.Center
            ) { Box(Modifier.size(62.dp).background(sample.colour())) }
        }
    }
}

@Composable
fun Question(
    prompt: String,
    choices: List<String>,
    correct: Int,
    explanation: String,
    colours: List<String> = emptyList(),
    onAnswered: (Boolean) -> Unit = {}
) {
    // Keyed on prompt, so a new prompt starts unanswered again at -1, while rotation keeps an
    // answer that was already given.
    var selected by rememberSaveable(prompt) { mutableIntStateOf(-1) }
    Body(prompt)
    if (colours.isNotEmpty()) Swatches(colours, 90)
    // All buttons are disabled once one is chosen, so onAnswered fires at most once per prompt.
    choices.forEachIndexed { index, option ->
        OutlinedButton(
            onClick = { selected = index; onAnswered(index == correct) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = selected < 0,
            shape = RoundedCornerShape(10.dp)
        ) { Text(option, Modifier.weight(1f)); if (selected == index) Icon(Icons.Outlined.Check, null) }
    }
    // The explanation appears only after an answer, under a heading that depends on whether it was
    // correct.
    if (selected >= 0) { Eyebrow(if (selected == correct) "You noticed it" else "Compare your prediction"); Body(explanation) }
}

@Composable
fun DailyPage(c: StudioContent, s: StudioStore) {
    // Fixed at first composition, so the rounds and the daily-<date> key stay the same while this
    // page stays on screen.
    val date = remember { LocalDate.now() }
    val rounds = remember { DailyPuzzle.rounds(date, c.papers) }
    // Progress is stored per date, so a new day finds no saved object and starts at question one.
    val saved = s.state.objectValue("daily-$date")
    // Resumes from the saved index; a saved index of 2 opens the third question, and 3 or more
    // shows the finished view.
    var round by rememberSaveable { mutableIntStateOf(saved.optInt("index", 0)) }
    var selected by rememberSaveable { mutableIntStateOf(-1) }
    Page {
        Eyebrow("Puzzle ${DailyPuzzle.number(date)} · $date"); Title("Today's colour.")
        if (round < rounds.size) {
            val current = rounds[round]
            Text("Question ${round + 1} of 3")
            Body(current.prompt)
            // With grounds, the first two samples and grounds fill the plate, which reveals
            // neutral grey once the question is answered.
            if (current.grounds.isNotEmpty()) ContextPlate(current.samples[0], current.samples[1], current.grounds[0], current.grounds[1], selected >= 0)
            else FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Tapping a tile sets the same selected index that the option buttons use, so
                // either a tile or a button answers the question, and both are compared with
                // current.answer.
                current.samples.forEachIndexed { index, hex -> Column(horizontalAlignment = Alignment.CenterHorizontally) { Box(Modifier.size(78.dp).background(hex.colour()).clickable(enabled = selected < 0) { selected = index }.semantics(mergeDescendants = false) { contentDescription = "Tile ${index + 1}" }); Text("${index + 1}") } }
            }
            current.options.forEachIndexed { index, option ->
                OutlinedButton(onClick = { selected = index }, modifier = Modifier.fillMaxWidth(), enabled = selected < 0) { Text(option) }
            }
            if (selected >= 0) {
                Body(current.explanation)
                Action(if (round == 2) "Finish today's puzzle" else "Next question") {
                    // Stores the next index and a running score; for example, a saved correct of 1
                    // plus a right answer stores 2, while a wrong answer keeps 1.
                    s.set("daily-$date", JSONObject().put("index", round + 1).put("correct", saved.optInt("correct") + if (selected == current.answer) 1 else 0))
                    // Clearing selected re-enables the tiles and buttons for the next question.
                    round += 1; selected = -1
                }
            }
        } else {
            Body("You made time to look closely today.")
            Note("Your result is saved. A new puzzle appears tomorrow.")
            // The Notebook entry holds the first round's samples plus its first ground, if it has
            // one.
            Action("Save a note in Notebook") { s.entry("Daily colour · $date", rounds[0].samples + rounds[0].grounds.take(1), "Puzzle ${DailyPuzzle.number(date)} completed.") }
        }
    }
}

/**
 * Renders one row per colour, with up and down buttons; it never changes order itself but passes a
 * reordered copy to change.
 */
@Composable
fun SortControls(order: List<String>, names: Map<String, String> = emptyMap(), change: (List<String>) -> Unit) {
    order.forEachIndexed { index, hex ->
        Row(
            Modifier.fillMaxWidth().heightIn(min = 60.dp).background(MaterialTheme.colorScheme.surface, PaperShape()).padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(44.dp).background(hex.colour(), PaperShape()).semantics(mergeDescendants = false) {
                    // The screen reader fallback counts from 1, while the visible fallback below
                    // uses letters.
                    contentDescription = names[hex] ?: "Paper ${index + 1}"
                }
            )
            // 'A' + index gives a Char, so index 2 shows "Paper C".
            Text(names[hex] ?: "Paper ${('A' + index)}", Modifier.weight(1f))
            // Moves the row up by one: for [x, y, z] at index 2 this gives [x, z, y]; the button
            // is disabled on the first row, so index - 1 is never negative.
            IconButton(onClick = { val next = order.toMutableList(); val moved = next.removeAt(index); next.add(index - 1, moved); change(next) }, enabled = index > 0) { sortUpIcon() }
            // Disabled on the last row, so index + 1 never passes the end of the list.
            IconButton(onClick = { val next = order.toMutableList(); val moved = next.removeAt(index); next.add(index + 1, moved); change(next) }, enabled = index < order.lastIndex) { sortDownIcon() }
        }
    }
}

@Composable
fun EndlessPage(c: StudioContent, s: StudioStore) {
    val level = s.number("endless-level", 1)
    // A missing or unknown stored name falls back to Vision.none.
    val vision = Vision.entries.firstOrNull { it.name == s.text("vision") } ?: Vision.none
    // Seed derived from the level so each round is reproducible
    val round = remember(level, vision) { EndlessGenerator.round(level, level.toULong() * 97uL + 246226517UL, vision) }
    // The saved order is used only if it holds the same set of colours as this round; otherwise
    // the round's starting order is used, and a new round discards this state.
    var order by remember(round) { mutableStateOf(s.state.array("endless-order").strings().takeIf { it.toSet() == round.correct.toSet() } ?: round.start) }
    // Both feedback and solved are keyed on level, so they reset when the level advances.
    var feedback by rememberSaveable(level) { mutableStateOf("") }
    var solved by rememberSaveable(level) { mutableStateOf(false) }
    Page {
        Eyebrow("Round $level · Untimed"); Title("The endless room.")
        Body(
            if (round.axis == "lightness") "Arrange the papers from darkest to lightest."
            else if (round.axis == "chroma") "Arrange the papers from most muted to most colourful."
            else "Arrange a smooth run of hue. Either direction counts."
        )
        Note("Neighbouring papers differ by about ΔE00 ${"%.1f".format(round.step)}.")
        // Each move is persisted at once and clears any earlier verdict.
        SortControls(order) { order = it; s.set("endless-order", JSONArray(it)); feedback = "" }
        if (feedback.isNotBlank()) Body(feedback)
        Action(if (solved) "A finer round" else "Compare my arrangement") {
            // Dropping the saved order keeps the next round from trying to restore it; the new
            // level changes the round's remember key.
            if (solved) { s.state.remove("endless-order"); s.set("endless-level", level + 1) }
            else {
                // Only exact order counts, except that a hue run may also be the exact reverse.
                solved = order == round.correct || (round.axis == "hue" && order == round.correct.reversed())
                feedback = if (solved) "A smooth sequence. Take a breath before the next round." else "There is still a step that breaks the sequence. Compare neighbouring papers, one pair at a time."
            }
        }
        OutlinedButton(onClick = { order = round.start; feedback = "" }) { Text("Reset arrangement") }
    }
}

@Composable
fun MissionPage(m: JSONObject, c: StudioContent, s: StudioStore) {
    // Each paper object supplies the hex and name used for swatches, labels and the recorded
    // colours.
    val id = m.text("id"); val papers = m.array("papers").objects(); val hexes = papers.map { it.text("hex") }
    val context = LocalContext.current
    val draft = s.state.objectValue("draft-$id")
    // Five-paper missions start in a fixed scrambled order
    var order by remember { mutableStateOf(draft.array("order").strings().takeIf { it.toSet() == hexes.toSet() } ?: if (hexes.size == 5) listOf(2, 0, 4, 1, 3).map { hexes[it] } else hexes) }
    // a is the left ground in context missions and the card background in print missions; b is
    // used only as the right ground.
    var a by rememberSaveable { mutableStateOf(draft.text("a", hexes.first())) }
    var b by rememberSaveable { mutableStateOf(draft.text("b", hexes.last())) }
    // 0 means taps set the left ground a, and 1 means they set the right ground b.
    var side by rememberSaveable { mutableIntStateOf(0) }
    var revealed by rememberSaveable { mutableStateOf(false) }
    // 0 shows no note, 1 shows the hint and 2 or more shows the discovery text.
    var hintStage by rememberSaveable { mutableIntStateOf(0) }
    var feedback by rememberSaveable { mutableStateOf("") }
    var observation by rememberSaveable { mutableStateOf("") }
    // Writes order, a and b together, so each change stores the whole draft.
    fun persistDraft() = s.set("draft-$id", JSONObject().put("order", JSONArray(order)).put("a", a).put("b", b))
    // Marks the mission done, adds the Notebook entry, records the colours and shows a toast;
    // nothing stops it from running again on a later tap.
    fun finish() {
        s.set("mission-$id", true)
        // Order missions save the final arrangement, context missions the two grounds with the
        // sample, which defaults to #909090, between them, and print missions the card with its
        // text colour, which defaults to white as on screen.
        s.entry(m.text("title"), when (m.text("mechanic")) { "order" -> order; "context" -> listOf(a, m.text("sample", "#909090"), b); else -> listOf(a, m.text("sample", "#FFFFFF")) }, m.text("discovery") + if (observation.isNotBlank()) "\nI noticed: ${observation}" else "")
        s.recordColours(hexes, c); Toast.makeText(context, "Saved in your exhibition and Notebook", Toast.LENGTH_SHORT).show()
    }
    Page {
        Eyebrow(if (m.text("mechanic") == "order") "The sorting room" else if (m.text("mechanic") == "context") "The illusion room" else "The print room"); Title(m.text("title")); Body(m.text("brief"))
        if (m.text("mechanic") == "order") {
            SortControls(order, papers.associate { it.text("hex") to it.text("name") }) { order = it; persistDraft(); feedback = "" }
            Action("Compare my arrangement") {
                // Takes CIELAB chroma when the attribute is chroma and lightness L otherwise.
                val metric = order.map { if (m.text("attribute") == "chroma") ColourEngine.lab(it).chroma else ColourEngine.lab(it).l }
                // Values must not decrease, with a 0.01 tolerance: 50.005 followed by 50.0 passes,
                // because 50.005 ≤ 50.01.
                val ok = metric.zipWithNext().all { it.first <= it.second + .01 }
                feedback = if (ok) m.text("discovery") else "Compare adjacent papers. One still interrupts the sequence."
                if (ok) finish()
            }
        } else if (m.text("mechanic") == "context") {
            val sample = m.text("sample", "#909090")
            // The same sample sits on both grounds, so any difference seen comes from the grounds
            // alone.
            ContextPlate(sample, sample, a, b, revealed)
            Row { FilterChip(side == 0, { side = 0 }, { Text("Left ground") }); Spacer(Modifier.width(10.dp)); FilterChip(side == 1, { side = 1 }, { Text("Right ground") }) }
            // Sets the ground for the chosen side, saves the draft and hides the reveal so the new
            // pair is seen in context first.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) { papers.forEach { OutlinedButton(onClick = { if (side == 0) a = it.text("hex") else b = it.text("hex"); persistDraft(); revealed = false }) { Box(Modifier.size(26.dp).background(it.text("hex").colour())); Spacer(Modifier.width(8.dp)); Text(it.text("name")) } } }
            Action(if (revealed) "Put the grounds back" else "Remove the grounds") { revealed = !revealed }
            // Any of the three answers is saved as the observation and finishes the mission.
            if (revealed) { Body(m.text("discovery")); listOf("I saw a shift", "Little difference", "Something else").forEach { OutlinedButton(onClick = { observation = it; finish() }, modifier = Modifier.fillMaxWidth()) { Text(it) } } }
        } else {
            val text = m.text("sample", "#FFFFFF"); val target = m.optDouble("targetRatio", 4.5)
            Box(Modifier.fillMaxWidth().height(230.dp).background(a.colour()).padding(28.dp), contentAlignment = Alignment.Center) { Text("OPEN\nSTUDIO", color = text.colour(), fontSize = 40.sp, fontWeight = FontWeight.Bold) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) { papers.forEach { OutlinedButton(onClick = { a = it.text("hex"); persistDraft() }) { Text(it.text("name")) } } }
            // The ratio of the text colour against background a decides the export; with the
            // default target, 4.49 keeps the button disabled and 4.5 enables it.
            val contrast = ColourEngine.contrast(text, a)
            Body("Measured contrast: ${"%.2f".format(contrast)}:1 · Target $target:1")
            Action("Add to my exhibition", contrast >= target) { feedback = m.text("discovery"); finish() }
            if (contrast < target) Note("Increase the difference in relative luminance to unlock this export.")
        }
        if (feedback.isNotBlank()) Body(feedback)
        // hintStage keeps rising with each tap, and the label stays on "Show the principle" from 2
        // onward.
        TextButton(onClick = { hintStage += 1 }) { Text(when (hintStage) { 0 -> "A small hint?"; 1 -> "One more clue"; else -> "Show the principle" }) }
        if (hintStage > 0) Note(m.text(if (hintStage == 1) "hint" else "discovery"))
    }
}
