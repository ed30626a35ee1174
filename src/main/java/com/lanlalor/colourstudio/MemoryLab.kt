/*
 * Runs a two-step colour memory test: it shows one paper swatch, then asks the user to pick that
 * paper from four choices and reveals the answer. Both the stage and the pick are kept with
 * rememberSaveable.
 */
package com.lanlalor.colourstudio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The sample is always papers[12], one of the fixed choices 0, 12, 24 and 23, so papers needs at
 * least 25 entries.
 */
@Composable
fun MemoryLab(c:StudioContent){var stage by rememberSaveable{mutableIntStateOf(0)};val p=c.papers[12];var answer by rememberSaveable{mutableIntStateOf(-1)}
 // The answer stays -1 until a pick, and the pick disables every button, so only the first choice
 // counts.
 if(stage==0){Swatches(listOf(p.hex),160);Action("I have looked carefully"){stage=1}}else{Body("Which paper did you just see?");listOf(0,12,24,23).forEach{i->OutlinedButton(onClick={answer=i},enabled=answer<0){Box(Modifier.size(40.dp).background(colour(c.papers[i].hex)));Spacer(Modifier.width(16.dp));Text(c.papers[i].name)}};if(answer>=0){Body("The sample was ${p.name}. Colour memory is imprecise. Compare physical references side by side instead of relying on recall.");Swatches(listOf(p.hex,c.papers[answer].hex),100)}}}
