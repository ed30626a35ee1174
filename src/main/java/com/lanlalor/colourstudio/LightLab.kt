/*
 * Shows a wavelength slider with a whole-nanometre readout beside fixed swatches, then one
 * multiple-choice question per entry in the content's light list, each preceded by a divider.
 */
package com.lanlalor.colourstudio

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

// The LightLab screen: a wavelength slider, a text readout and one question per light entry.
@Composable
fun LightLab(c: StudioContent) {
    // Starts at 550 and survives recreation through rememberSaveable.
    var nm by rememberSaveable { mutableFloatStateOf(550f) }
    Body("A display stand-in for the visible spectrum. Spectral colours extend beyond sRGB.")
    Swatches(listOf("#7030A0", "#3245DC", "#3990DD", "#2E9F59", "#D9C132", "#F45523", "#AC203C"), 70)
    Slider(value = nm, onValueChange = { nm = it }, valueRange = 380f..700f)
    // toInt truncates, so 550.9 reads as 550 nm.
    Text("${nm.toInt()} nm")
    c.light.forEach { entry ->
        HorizontalDivider()
        // The correct index comes from finding the answer text within the choices.
        Question(
            "A ${entry.text("surfaceName")} is lit only by ${entry.text("lightName")}. It looks…",
            entry.array("choices").strings(),
            entry.array("choices").strings().indexOf(entry.text("answer")),
            entry.text("explanation")
        )
    }
}
