package com.lanlalor.colourstudio

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.IOException
import kotlin.math.sqrt

// A power-of-two step down while decoding leaves 4,000 to 16,000 pixels: plenty for five clusters,
// and a large photo never fills memory.
private fun photoPixels(context: Context, uri: Uri): IntArray {
    // Null when the stream cannot be opened or the data cannot be decoded.
    fun decode(options: BitmapFactory.Options) = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { decode(it) }
    // E.g. 4000 × 3000 gives sqrt(12,000,000 / 4096) ≈ 54, rounded down to the power of two 32, so
    // the decode yields about 125 × 94 pixels. A result below 1 is raised to 1, so a small image
    // decodes at full size.
    val step = Integer.highestOneBit(sqrt(bounds.outWidth * bounds.outHeight / 4096.0).toInt().coerceAtLeast(1))
    val bitmap = decode(BitmapFactory.Options().apply { inSampleSize = step }) ?: throw IOException("it is not an image this device can decode")
    return IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
}

@Composable
fun PhotoPage(c: StudioContent, s: StudioStore) {
    // Without the photoPalette item the page draws nothing.
    val item = c.item("photoPalette") ?: return
    val context = LocalContext.current
    var colours by rememberSaveable { mutableStateOf(listOf<String>()) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // A cancelled picker hands back no uri and leaves the page as it was.
        if (uri != null) runCatching { PhotoCluster.colours(photoPixels(context, uri)) }
            .onSuccess { colours = it }
            .onFailure { Toast.makeText(context, "This picture could not be read: ${it.message ?: "the file is unavailable"}.", Toast.LENGTH_LONG).show() }
    }
    // Nearest papers are recomputed on each composition and stay parallel to colours, one per
    // sampled colour.
    val papers = colours.map { ColourEngine.nearest(it, c.papers) }
    Page {
        Eyebrow(item.text("kind")); Title(item.text("title")); Note(item.text("subtitle"))
        Action("Choose a photo") { pick.launch("image/*") }
        colours.zip(papers).forEach { (hex, paper) ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Swatches(listOf(hex, paper.hex), 48)
                Body("$hex · nearest paper ${paper.name}")
            }
        }
        if (colours.isNotEmpty()) {
            Action("Save this palette") {
                s.entry("Photo palette", colours, colours.zip(papers).joinToString(", ") { (hex, paper) -> "$hex near ${paper.name}" } + ".", "palette")
                // The paperbox records the nearest papers' hexes, while the entry keeps the
                // photo's own colours.
                s.recordColours(papers.map { it.hex }, c)
                Toast.makeText(context, "Palette saved", Toast.LENGTH_SHORT).show()
            }
            // The photo's own colours are exported, each named after its nearest paper.
            PaletteExportControls("Photo palette", colours.zip(papers) { hex, paper -> paper.name to hex })
        }
    }
}
