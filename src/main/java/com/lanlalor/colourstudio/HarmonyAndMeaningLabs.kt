/*
 * Shows two colour lessons: a harmony wheel with scheme chips and a quiz built from the meaning
 * entries. In the harmony lab, the chosen scheme and base hue feed `selected`, which drives the
 * enlarged dots, the swatches and the summary text; both choices are kept across recreation.
 */
package com.lanlalor.colourstudio

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
fun HarmonyLab(c: StudioContent) {
    var base by rememberSaveable { mutableIntStateOf(0) }
    var scheme by rememberSaveable { mutableStateOf("Complementary") }
    // Hues 12 to 23 of the papers form the wheel, so papers must hold at least 24 entries or
    // subList throws.
    val wheel = c.papers.subList(12, 24)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf("Complementary","Analogous","Triadic","Split complementary").forEach { FilterChip(scheme == it, { scheme = it }, { Text(it) }) } }
    // Steps around the twelve-hue wheel, relative to the base hue
    val offsets = when (scheme) {
        "Complementary" -> listOf(0, 6)
        "Analogous" -> listOf(11, 0, 1)
        "Triadic" -> listOf(0, 4, 8)
        else -> listOf(0, 5, 7)
    }
    // The modulo wraps past the last hue, e.g. base 10 with Triadic gives 10, 2, 6; Analogous
    // offset 11 is one step back.
    val selected = offsets.map { (base + it) % 12 }
    Canvas(Modifier.fillMaxWidth().height(230.dp)) {
        // 38% of the shorter side leaves room for the 22dp dots inside the canvas.
        val radius = minOf(size.width, size.height) * 0.38f
        wheel.forEachIndexed { i, p ->
            // First hue sits at the top, then clockwise in 30-degree steps
            val a = Math.PI * i / 6.0 - Math.PI / 2.0
            drawCircle(colour(p.hex), if (i in selected) 22.dp.toPx() else 15.dp.toPx(), Offset(size.width / 2 + cos(a).toFloat() * radius, size.height / 2 + sin(a).toFloat() * radius))
        }
    }
    Body("Choose a starting hue.")
    // Ten steps give twelve stops, 0 to 11, one per wheel hue.
    Slider(base.toFloat(), { base = it.roundToInt() }, valueRange = 0f..11f, steps = 10)
    Swatches(selected.map { wheel[it].hex }, 95)
    Body("${wheel[base].name}: ${selected.joinToString { wheel[it].name }}.")
    Note("A wheel gives a relationship. It does not guarantee readable text or a successful design.")
}

@Composable
fun MeaningLab(c: StudioContent) = c.meaning.forEach { obj ->
    Question(text(obj, "prompt"), objects(obj.array("options")).map { o -> text(o, "name") }, objects(obj.array("options")).indexOfFirst { o -> text(o, "name") == text(obj, "answer") }, text(obj, "explanation"), objects(obj.array("options")).map { o -> text(o, "hex") })
    HorizontalDivider()
}
