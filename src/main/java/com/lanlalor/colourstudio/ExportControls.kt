/*
 * Lets the user take work out of the app: one composable shows a button per palette file format
 * that encodes the colours and shares the bytes, while the other lists saved notebook entries as
 * shareable study cards, exports a PDF sheet, and renders a short video reel off the main thread
 * behind a remembered busy flag.
 */
package com.lanlalor.colourstudio

import android.widget.Toast

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PaletteExportControls(name: String, colours: List<Pair<String, String>>) {
    val context = LocalContext.current
    Eyebrow("Take this palette with you")
    // Each pair is a file extension and its button label; the extension both names the shared file
    // and picks the encoder, so "gpl" shares "name.gpl".
    listOf("colourpalette" to "Colour Studio palette", "swatches" to "Procreate swatches", "ase" to "Adobe swatch exchange", "gpl" to "GIMP and Inkscape", "css" to "CSS custom properties", "txt" to "Hex list").forEach { (extension, label) ->
        OutlinedButton({ Exports.share(context, "$name.$extension", "application/octet-stream", PaletteFormats.encode(extension, name, colours)) }, Modifier.fillMaxWidth()) { Text(label) }
    }
}

@Composable
fun PortfolioPage(s: StudioStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept across recompositions so the reel button stays disabled while a render is running.
    var rendering by remember { mutableStateOf(false) }
    Page {
        Title("Study plates and reels.")
        Body("Turn saved experiments into shareable study cards or a silent five-second story.")
        if (s.entries.isEmpty()) Note("Save a study in Notebook first.")
        s.entries.forEach { entry -> PaperCard(text(entry, "title"), "Share a high-resolution 16:9 study plate") { Exports.studyCard(context, entry) } }
        if (s.entries.isNotEmpty()) {
            // The sheet holds at most 12 entries, each a title line then its reflection, with the
            // note passed to text as fallback; only the first five primary hex values are passed
            // as colours.
            Action("Export a Notebook sheet") { Exports.pdf(context, "Colour Studio Notebook", s.entries.take(12).joinToString("\n\n") { "${text(it, "title")}\n${text(it, "reflection", text(it, "note"))}" }, s.entries.take(5).map { text(it, "primaryHex") }) }
            Action(if (rendering) "Preparing your story…" else "Export a five-second Story reel", !rendering) {
                rendering = true
                // Taken before launching so the render uses the entries present at tap time.
                val recentStudies = s.entries.take(3)
                scope.launch {
                    // runCatching turns any render failure into a toast instead of an uncaught
                    // exception.
                    runCatching { withContext(Dispatchers.Default) { StoryVideo.render(context, recentStudies) } }
                        .onSuccess { Exports.share(context, "Colour Studio Story.mp4", "video/mp4", it) }
                        .onFailure { Toast.makeText(context, it.message ?: "The video could not be exported.", Toast.LENGTH_LONG).show() }
                    // Reset after either outcome so the button is enabled again.
                    rendering = false
                }
            }
            Note("1080 × 1920 H.264 video, five seconds, no audio. Export stays on this device until you choose where to share it.")
        }
    }
}
