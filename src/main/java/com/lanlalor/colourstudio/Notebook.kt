package com.lanlalor.colourstudio

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Lists saved studies newest first, each with an editable reflection, share and delete, then the
 * field studies line by line, palette import and links to the paperbox and study plates.
 */
@Composable
fun NotebookPage(c: StudioContent, s: StudioStore, n: Navigator) {
    val ctx = LocalContext.current
    // The last deleted study, kept so its removal can be undone from this screen.
    var deleted by rememberSaveable { mutableStateOf("") }
    val import = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        // Reads one byte past decode's 1 MiB limit, so an oversized file is refused rather than cut.
        if (uri != null) runCatching { PaletteFormats.decode(ctx.contentResolver.openInputStream(uri)!!.use { it.readNBytes(1_048_577) }) }
            .onSuccess { (name, colours) ->
                val hexes = colours.map { it.second }
                // The entry keeps three swatches, so the note lists every colour of the palette.
                s.entry(name, hexes, colours.joinToString(", ") { (label, hex) -> "$label $hex" }, "palette")
                s.recordColours(hexes, c)
                Snap.ok(ctx, "Palette imported")
            }
            .onFailure { Toast.makeText(ctx, "Only a Colour Studio palette (.colourpalette) with 1 to 256 valid colours can be imported.", Toast.LENGTH_LONG).show() }
    }
    Page {
        Eyebrow("Notebook"); Title("Your studies.")
        // An empty string means nothing to undo. Only the most recent deletion can be undone;
        // deleting another study replaces it.
        if (deleted.isNotEmpty()) Action("Undo delete") { s.undoDelete(deleted); deleted = "" }
        if (s.entries.isEmpty()) Note("Saved studies appear here.")
        // Newest first by creation time, so a restored study returns to its own place.
        s.entries.sortedByDescending { it.optDouble("createdAt") }.forEach { entry ->
            val id = entry.text("id")
            // Keying by id keeps each card's reflection text with its own study when the list
            // reorders or a card above is deleted.
            key(id) { Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(entry.text("title"), style = MaterialTheme.typography.titleMedium)
                    // Blank hex fields are dropped, so a study with fewer colours shows fewer
                    // swatches rather than empty ones.
                    Swatches(listOf("primaryHex", "secondaryHex", "accentHex").map { entry.text(it) }.filter { it.isNotEmpty() }, 44)
                    Body(entry.text("note"))
                    // Every change is stored at once, so a reflection is never lost by leaving.
                    var reflection by rememberSaveable { mutableStateOf(entry.text("reflection")) }
                    OutlinedTextField(reflection, { reflection = it; s.reflect(id, it) }, Modifier.fillMaxWidth(), label = { Text("Reflection") })
                    Row {
                        TextButton({ Exports.studyCard(ctx, entry) }) { Text("Share card") }
                        TextButton({ s.delete(id); deleted = id }) { Text("Delete") }
                    }
                }
            } }
        }
        Eyebrow("Field studies")
        // Field studies are stored as one text value, one study per line, with fields separated by
        // "|".
        val studies = s.text("collection").split("\n").filter { it.isNotBlank() }
        if (studies.isEmpty()) Note("Studies saved in the interaction labs appear here.")
        studies.forEach { line ->
            val fields = line.split("|").map { it.trim() }.filter { it.isNotEmpty() }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) { Text(fields.first(), style = MaterialTheme.typography.titleMedium); fields.drop(1).forEach { Note(it) } }
            }
        }
        // Every file type is offered; decode decides what counts as a palette.
        OutlinedButton({ import.launch(arrayOf("*/*")) }, Modifier.fillMaxWidth()) { Text("Import a palette") }
        PaperCard("Paperbox", "${s.found.size} of ${c.papers.size} papers found") { n.go("paperbox") }
        PaperCard("Study plates", "Study cards, a Notebook sheet and a story reel.") { n.go("exercise/studyPlates") }
    }
}

@Composable
fun PaperboxPage(c: StudioContent, s: StudioStore, n: Navigator) {
    val found = s.found
    Page {
        Eyebrow("${found.size} of ${c.papers.size} found"); Title("Your paperbox.")
        Body("Papers join the box when you meet them in missions, the camera hunt and your palettes.")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Every paper is listed and opens its own page, whether found or not.
            c.papers.forEach { paper ->
                Column(Modifier.width(72.dp).clickable { n.go("paper/${paper.id}") }) {
                    // Papers not yet found stay an empty outline, so the box shows what is left.
                    if (paper.id in found) Box(Modifier.size(56.dp).background(paper.hex.colour(), PaperShape()))
                    else Box(Modifier.size(56.dp).border(1.dp, MaterialTheme.colorScheme.outline, PaperShape()))
                    Text(if (paper.id in found) paper.name else "Not yet found", style = MaterialTheme.typography.labelSmall, maxLines = 2)
                }
            }
        }
    }
}
