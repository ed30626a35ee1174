/*
 * Composable teaching panel that asks a quiz question on HSB brightness versus perceptual
 * lightness, then lets the user mix a colour with three sliders read either as light levels or ink
 * coverages, showing the swatch and its L*.
 */
package com.lanlalor.colourstudio

import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
fun ModelsLab() {
    // correct = 0 marks the first choice, Yellow, as the answer.
    Question(
        prompt = "Yellow and blue both have 100% brightness in HSB. Which has greater perceptual lightness?",
        choices = listOf("Yellow", "Blue", "The same"), correct = 0,
        explanation = "Yellow is about L* 97, blue about L* 32. HSB brightness describes channels, not your eye.",
        colours = listOf("#FFFF00", "#0000FF"))

    // Levels start at full red, so ink mode first shows 0, 1, 1; rememberSaveable keeps sliders
    // and mode across recreation.
    val r = rememberSaveable { mutableFloatStateOf(1f) }
    val g = rememberSaveable { mutableFloatStateOf(0f) }
    val b = rememberSaveable { mutableFloatStateOf(0f) }
    val subtractive = rememberSaveable { mutableStateOf(false) }
    Eyebrow("Light adds · Ink subtracts")
    Switch(subtractive.value, { subtractive.value = it })
    Text(if (subtractive.value) "Three-band ink illustration" else "Additive RGB light")
    Slider(r.floatValue, { r.floatValue = it })
    Slider(g.floatValue, { g.floatValue = it })
    Slider(b.floatValue, { b.floatValue = it })
    // In ink mode each slider is ink coverage, so the light left over is its complement
    val c = ColourEngine.hex(if (subtractive.value)
        doubleArrayOf(1.0 - r.floatValue, 1.0 - g.floatValue, 1.0 - b.floatValue)
    else doubleArrayOf(r.floatValue.toDouble(), g.floatValue.toDouble(), b.floatValue.toDouble()))
    Swatches(listOf(c), 130)
    // L* is computed from the hex string c, so it describes the swatch shown, printed to one
    // decimal.
    Body("$c · L* ${"%.1f".format(ColourEngine.lab(c).l)}")
    Note("Real ink and pigments also scatter light. This teaching model is not a production recipe.")
}
