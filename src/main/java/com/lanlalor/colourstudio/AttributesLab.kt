/*
 * Shows a row of chips that picks one of four practice stations, then builds that station's
 * exercise from the shared paper list. The chosen station index is the only state kept across
 * recomposition and saving. Stations 0 and 2 are sorting tasks, station 1 matches lightness
 * against neutral greys, and any other index gives a fixed chroma question.
 */
package com.lanlalor.colourstudio

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/*
 * The AttributesLab composable: a row of filter chips that picks which
 * property to practise, then the matching paper comparison or greyscale
 * question.
 */

@Composable fun AttributesLab(c: StudioContent) {
    // Saveable, so the chosen station survives configuration changes; values 0 to 3 match the chip
    // labels below.
    var station by rememberSaveable { mutableIntStateOf(0) }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        listOf("Hue","Value","Chroma","Name it").forEachIndexed { i, s -> FilterChip(station==i, { station=i }, label = { Text(s) }) }
    }
    // Stations 0 and 2 share one code path, so keying on the station discards their remembered
    // order and checked flag when switching; otherwise station 2 would start with station 0's hex
    // strings.
    key(station) { when(station) {
        0,2 -> {
            val base = if (station==0) listOf(12,13,14,15,16) else listOf(38,20,21,22,23)
            // The answer comes from sorting on the measured property, ascending, not from the
            // order of the base indices.
            val papers = base.map { c.papers[it] }.sortedBy { if (station==0) it.lab.hue else it.lab.chroma }
            val correct = papers.map { it.hex }
            // A fixed shuffle of five positions (correct[2], correct[0], correct[4], correct[1],
            // correct[3]), so the base list must hold exactly five papers.
            var order by remember { mutableStateOf(listOf(2,0,4,1,3).map { correct[it] }) }
            var checked by remember { mutableStateOf(false) }
            Body(if (station==0) "Arrange a continuous run of hue, from crimson towards green." else "Order the papers from most muted to most colourful.")
            // Any move clears the checked flag so stale feedback disappears.
            SortControls(order) { order = it; checked=false }
            Action("Compare") { checked=true }
            if (checked) Body(if (order==correct) "The sequence is smooth." else "Compare neighbouring papers. Ignore their names and look for the property being ordered.")
        }
        1 -> {
            val paper = c.papers[27]
            // Zero a and b give neutral greys; answer index 4 is the L* 78 grey, matching the
            // hint.
            val options = listOf(12.0,30.0,48.0,66.0,78.0,90.0).map { ColourEngine.hex(Lab(it,0.0,0.0)) }
            Question("Squint at this yellow-green. Which grey has the closest lightness?", options.indices.map { "Grey ${it+1}" }, 4, "This paper is around L* 78. Hue can make it seem much lighter or darker than a grey with the same value.", listOf(paper.hex)+options)
        }
        else -> Question("Two papers have the same hue and value, but one is closer to grey. What changed?", listOf("Hue","Value","Chroma"), 2, "Chroma is distance from a neutral of the same lightness.", listOf("#8A9598","#3396BB"))
    } }
}
