/*
 * Runs one seeing exercise: the user picks papers for a sample, an optional second sample and two
 * grounds, sees them drawn under the stored vision setting, commits a prediction, and then reads
 * figures from the colour model. Each pick is an index into c.papers kept in saveable state, and
 * the active chip decides which index the picker changes. Any new pick clears committed and
 * reveal, so a fresh prediction is needed before results show again. Saving adds one
 * pipe-separated record to the collection text and stores the sample and observation under
 * persistent keys.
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// Interaction lab screen of the exercises. It keeps the sample, comparison and reveal state,
// draws the paper choices and the prediction and observation chips, and shows the model's
// result and the save action.
@Composable
fun InteractionLab(id:String,c:StudioContent,s:StudioStore){
    // All four paper variables are positions in c.papers; only the starting sample depends on the
    // exercise id.
    var sample by rememberSaveable{mutableIntStateOf(if(id=="stickyNote")27 else 19)}
    // active routes picker choices: 0 is the sample, 1 ground a, 2 ground b, anything else the
    // second sample.
    var other by rememberSaveable{mutableIntStateOf(20)};var a by rememberSaveable{mutableIntStateOf(36)};var b by rememberSaveable{mutableIntStateOf(41)};var active by rememberSaveable{mutableIntStateOf(0)}
    var prediction by rememberSaveable{mutableStateOf("")};var committed by rememberSaveable{mutableStateOf(false)};var reveal by rememberSaveable{mutableStateOf(false)};var observation by rememberSaveable{mutableStateOf("")}
    // The vision text is matched by enum name, and an unknown or blank value falls back to
    // Vision.none. Outside the two two-sample exercises q is p itself, so both sides show the same
    // paper.
    val ctx=LocalContext.current;val v=s.text("vision").let{raw->Vision.entries.firstOrNull{it.name==raw}?:Vision.none};val p=c.papers[sample];val q=if(id=="twoBecomeOne"||id=="vanishingBoundary")c.papers[other] else {p}
    // vanishingBoundary shows the two samples alone, while the others draw both samples on their
    // grounds and pass reveal through.
    if(id=="vanishingBoundary")Swatches(listOf(ColourEngine.simulate(p.hex,v),ColourEngine.simulate(q.hex,v)),220) else ContextPlate(ColourEngine.simulate(p.hex,v),ColourEngine.simulate(q.hex,v),ColourEngine.simulate(c.papers[a].hex,v),ColourEngine.simulate(c.papers[b].hex,v),reveal)
    if(v!=Vision.none)Note("${v.title}: an approximate simulation.")
    // The fourth chip exists only for the two-sample exercises, so only they can set active to 3.
    Row(Modifier.horizontalScroll(rememberScrollState()),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){(listOf("Sample","Left ground","Right ground").let{if(id=="twoBecomeOne"||id=="vanishingBoundary")it+"Second sample" else it}).forEachIndexed{i,n->FilterChip(active==i,{active=i},{Text(n)})}}
    val selected=when(active){0->p.hex;1->c.papers[a].hex;2->c.papers[b].hex;else->q.hex}
    // The chosen paper is mapped back to its index by id.
    PaperPicker(c,selected){ p2->when(active){0->sample=c.papers.indexOfFirst{it.id==p2.id};1->a=c.papers.indexOfFirst{it.id==p2.id};2->b=c.papers.indexOfFirst{it.id==p2.id};else->other=c.papers.indexOfFirst{it.id==p2.id}};committed=false;reveal=false}
    if(id=="twoBecomeOne"&&p.id==q.id)Note("Choose two physically different samples for this exercise.")
    // Committing needs a prediction and, for twoBecomeOne, two different papers.
    if(!committed){Body("Before you remove the grounds, what do you expect to see?");listOf("A clear shift","A small shift","Little difference").forEach{FilterChip(prediction==it,{prediction=it},{Text(it)})};Action("Commit and compare",prediction.isNotBlank()&&(id!="twoBecomeOne"||p.id!=q.id)){committed=true}}
    if(committed){
        // app is p seen on ground a and apb is q on ground b, so d0 compares the modelled
        // appearance while phys compares the raw Lab values.
        Action(if(reveal)"Return the grounds" else "Remove the grounds"){reveal=!reveal};val app=ColourEngine.apparent(p.lab,c.papers[a].lab,v);val apb=ColourEngine.apparent(q.lab,c.papers[b].lab,v);val d0=ColourEngine.delta(app,apb);val phys=ColourEngine.delta(p.lab,q.lab)
        val result=if(id=="vanishingBoundary")"Lightness difference: ${"%.1f".format(abs(p.lab.l-q.lab.l))}. Relative luminance contrast: ${"%.2f".format(ColourEngine.contrast(p.hex,q.hex))}:1." else if(id=="twoBecomeOne")"Physical difference ΔE00 ${"%.1f".format(phys)}. Model-estimated apparent difference ΔE00 ${"%.1f".format(d0)}." else "The samples are physically identical (${p.hex}). Model-estimated apparent difference: ΔE00 ${"%.1f".format(d0)}."
        Body(result);Note("The induction model is an illustration. It does not measure your visual experience.");Eyebrow("Studio Critic · Offline")
        // For example, l 10 and ch 5 gives the lightness advice since 10 > 8; l 6 and ch 5 passes
        // neither test and falls to the mixed advice.
        val l=abs(app.l-apb.l);val ch=abs(app.chroma-apb.chroma);val detail=when{l>ch*1.6->"Most of the modelled shift comes from lightness. Try grounds that also differ in hue.";ch>l*1.6->"Hue and intensity do most of the work. Try adding a lightness difference between the grounds.";else->"Lightness and hue both contribute. Change one ground at a time and compare."}
        PaperCard("What works",result){};PaperCard("What your eye may miss","The model describes the composition. Your personal observation remains valid."){};PaperCard("Try next",detail){}
        Eyebrow("What did you see?");listOf("I saw it","Not yet","Something else").forEach{FilterChip(observation==it,{observation=it},{Text(it)})}
        // The inventory is written back with blank lines dropped, and the record joins title,
        // observation, result, the sample pair only when q differs from p, ground A, ground B for
        // two exercises, and the advice. Prediction and observation are cleared but committed
        // stays true.
        Action("Save this study",observation.isNotBlank()){s.saveCollection(s.text("inventory").split("\n").filter{it.isNotBlank()},s.text("collection").split("\n").filter{it.isNotBlank()}+"${LabSpecs.find(id).title}|${observation}|$result|${if(q.id!=p.id)"${p.name} + ${q.name} · " else ""}A: ${c.papers[a].name}${if(id=="stickyNote"||id=="twoBecomeOne")" | B: ${c.papers[b].name}" else ""}|$detail");s.set("persistent_paper_id",p.id);s.set("persistent_note",observation);Snap.ok(ctx,"Saved to Field Studios");prediction="";observation=""}}}
