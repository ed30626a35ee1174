/*
 * Builds a two-colour comparison exercise in Compose and saves its result to the studio store.
 * DesignLab keeps the selected foreground and background papers in saveable state and looks both
 * up in c.papers. It derives a contrast ratio and a ΔE00 between the two colours after
 * deuteranopia simulation. The exercise id chooses the preview, the labels and which metric
 * enables saving. saveComparison writes a store entry, records both colours and shows a toast.
 */
package com.lanlalor.colourstudio

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Colour comparison screen for one exercise: the two paper swatches, the contrast and
// colour-difference readouts, the chips choosing which colour to edit and the save action.
@Composable fun DesignLab(id:String,c:StudioContent,s:StudioStore){
 // The two ints hold paper ids, starting at 22 and 27. They are used directly as keys into
 // c.papers, so those defaults and every picked id must resolve there. editingText selects which
 // slot the picker changes.
 var foreground by rememberSaveable{mutableIntStateOf(22)}; var background by rememberSaveable{mutableIntStateOf(27)}; var editingText by rememberSaveable{mutableStateOf(true)}
 val ctx=LocalContext.current; val fore=c.papers[foreground]; val back=c.papers[background]; val ratio=ColourEngine.contrast(fore.hex,back.hex)
 // "buttonBrief" previews a button label and "dataBrief" shows real and simulated swatches. Any
 // other id falls through to the poster preview.
 if(id=="buttonBrief") Box(Modifier.fillMaxWidth().height(230.dp).background(colour(back.hex)).padding(28.dp),contentAlignment=Alignment.Center){Text("Explore the studio →",color=colour(fore.hex),fontSize=22.sp,fontWeight=FontWeight.Bold)} else if(id=="dataBrief"){Swatches(listOf(fore.hex,back.hex),130);Body("Two data series should remain distinct when hue is hard to see."); val simulatedA=ColourEngine.simulate(fore.hex,Vision.deuteranopia); val simulatedB=ColourEngine.simulate(back.hex,Vision.deuteranopia); Swatches(listOf(simulatedA,simulatedB),70); Note("Deuteranopia simulation, approximate. Also label series and use distinct line styles.")} else Box(Modifier.fillMaxWidth().height(230.dp).background(colour(back.hex)).padding(28.dp),contentAlignment=Alignment.Center){Text("OPEN\nSTUDIO",color=colour(fore.hex),fontSize=42.sp,fontWeight=FontWeight.Bold);}
 // For "dataBrief" the ratio is hidden but still computed and saved.
 if(id!="dataBrief") Body("Measured contrast: ${"%.2f".format(ratio)}:1")
 // Both chips read and write the same boolean, so exactly one is ever selected.
 Row(horizontalArrangement=Arrangement.spacedBy(10.dp),verticalAlignment=Alignment.Top){FilterChip(editingText,{editingText=true},{Text(if(id=="dataBrief") "Series A" else "Text")});FilterChip(!editingText,{editingText=false},{Text(if(id=="dataBrief") "Series B" else "Ground")})}
 // The picker highlights the colour being edited and writes the chosen paper's id into that slot
 // only.
 PaperPicker(c,if(editingText) fore.hex else back.hex){if(editingText) foreground=it.id else background=it.id}
 // Both metrics are computed for every id. "dataBrief" is approved at a ΔE of 12.0 or more; every
 // other id needs a ratio of 7.0 or more, so 6.99 stays locked.
 val lab=ColourEngine.delta(ColourEngine.lab(ColourEngine.simulate(fore.hex,Vision.deuteranopia)),ColourEngine.lab(ColourEngine.simulate(back.hex,Vision.deuteranopia))); val approved=if(id=="dataBrief") lab>=12.0 else ratio>=7.0
 Note(if(id=="dataBrief") "Simulated colour difference: ΔE00 ${"%.1f".format(lab)}. Aim for at least 12 in this teaching exercise." else "AAA export unlocks at 7:1 for normal text. Contrast alone is not a complete accessibility check.")
 // The save action runs only when approved, and it stores both metrics.
 Action(if(id=="dataBrief") "Save this comparison" else "Save AAA study",approved){saveComparison(s,c,id,fore,back,ratio,lab,ctx)}
}

/**
 * The id must have a matching content item, because the !! throws otherwise before anything is
 * written.
 */
fun saveComparison(
    store: StudioStore,
    content: StudioContent,
    id: String,
    a: Paper,
    b: Paper,
    ratio: Double,
    separation: Double,
    context: Context
) {
    val title = text(content.item(id)!!, "title")
    store.entry(
        title,
        listOf(a.hex, b.hex),
        "Contrast ${"%.2f".format(ratio)}:1. Data separation ΔE00 ${"%.1f".format(separation)}. Model estimate.",
        "designBrief"
    )
    // Colours are recorded after the entry has been written, and the toast follows both steps.
    store.recordColours(listOf(a.hex, b.hex), content)
    Toast.makeText(context, "Study saved", Toast.LENGTH_SHORT).show()
}
