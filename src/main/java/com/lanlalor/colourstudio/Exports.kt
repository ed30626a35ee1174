/*
 * Turns studies and text into shareable files: PNG cards drawn on a bitmap, paginated PDFs and
 * plain text. Every export ends in share, which writes the bytes into a cache folder, wraps the
 * file in a FileProvider content URI and opens the share sheet with read permission granted.
 */
package com.lanlalor.colourstudio

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File

import org.json.JSONObject

object Exports {
    // Anything other than letters, digits, spaces, dots, underscores and hyphens becomes "_"
    private fun filename(name: String) = name.replace(Regex("[^\\p{L}\\p{N} ._-]"), "_").take(80).ifBlank { "Colour Studio" }
    fun share(context: Context, name: String, mime: String, bytes: ByteArray) {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        val file = File(dir, filename(name)).also { it.writeBytes(bytes) }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share from Colour Studio"))
    }
    fun text(context: Context, title: String, text: String) = share(context, "$title.txt", "text/plain", text.toByteArray())
    fun studyBitmap(entry: JSONObject, width: Int = 1600, height: Int = 900): Bitmap {
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); out.colorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
        val c = Canvas(out); c.drawColor(Color.parseColor("#F6F5F1")); val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Only six-digit hex values are kept, so shorthand such as #FFF is dropped; if none
        // remain, a single grey stripe is drawn.
        val hexes = listOf("primaryHex","secondaryHex","accentHex").mapNotNull { key -> text(entry,key).takeIf{ it.matches(Regex("#[0-9a-fA-F]{6}")) } }.ifEmpty { listOf("#727272") }
        // The stripes split the width minus two 60px margins evenly: at 1600px with three colours,
        // each is about 493px wide and runs from y=170 to y=680.
        hexes.forEachIndexed { i, hex -> p.color = Color.parseColor(hex); c.drawRect(60f + i * (width - 120f)/hexes.size, 170f, 60f + (i+1) * (width - 120f)/hexes.size, height - 220f, p) }
        // Type scales with width, so the title is 51.2px at 1600px; drawText never wraps, which is
        // why the title is cut at 50 characters.
        p.color = Color.parseColor("#202622"); p.textSize = width * .032f; p.typeface = Typeface.create("serif", Typeface.BOLD); c.drawText(text(entry,"title").take(50), 60f, 100f, p)
        p.textSize = width * .016f; p.typeface = Typeface.create("sans-serif", Typeface.NORMAL); c.drawText("Colour Studio · Harbourline Works · sRGB", 60f, height - 140f, p)
        c.drawText(text(entry,"reflection", text(entry,"note")).replace('\n',' ').take(100), 60f, height - 95f, p)
        p.textSize = width * .013f; c.drawText("A screen study and model estimate, not a physical colour standard.", 60f, height - 48f, p); return out
    }
    /**
     * The bitmap is recycled once its PNG bytes are copied out, before the share sheet opens.
     */
    fun studyCard(context: Context, entry: JSONObject) { val bmp = studyBitmap(entry); val bytes = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray(); bmp.recycle(); share(context, "${text(entry,"title")}.png", "image/png", bytes) }
    fun pdf(context: Context, title: String, body: String, hexes: List<String>) {
        // Pages are 595 by 842 points, which is A4; y tracks the next baseline.
        val doc = PdfDocument(); val paint = Paint(Paint.ANTI_ALIAS_FLAG); paint.color = Color.BLACK; var page = 1; var current = doc.startPage(PdfDocument.PageInfo.Builder(595,842,page).create()); var y = 48f
        // Starts a new page once the baseline passes 790, then moves down by size plus 8, so an
        // 11pt line uses 19 points.
        fun line(text: String, size: Float = 11f) { if (y > 790f) { doc.finishPage(current); current = doc.startPage(PdfDocument.PageInfo.Builder(595,842,++page).create()); y = 48f }; paint.textSize = size; current.canvas.drawText(text, 42f, y, paint); y += size + 8f }
        line(title, 24f); y += 15f
        // Wraps by character count: a word that would push the line past 82 characters flushes the
        // line first, and every paragraph, even an empty one, ends with its own line.
        body.split('\n').forEach { p -> var s = ""; p.split(' ').forEach { w -> if ((s + w).length > 82) { line(s); s = "" }; s += "$w " }; line(s) }
        // Swatches need about 100 points below y, so they start a new page rather than begin below
        // 620.
        if (y > 620f) { doc.finishPage(current); current = doc.startPage(PdfDocument.PageInfo.Builder(595,842,++page).create()); y = 48f }
        // Draws one row with no wrapping, each swatch 75 points wide and spaced every 90;
        // Color.parseColor throws for any entry it cannot read.
        hexes.forEachIndexed { i, hex -> paint.color = Color.parseColor(hex); current.canvas.drawRect(42f + i * 90f, y, 117f + i * 90f, y + 80f, paint); paint.color = Color.BLACK; paint.textSize = 10f; current.canvas.drawText(hex, 42f + i * 90f, y + 98f, paint) }
        // The last page must be finished before writeTo, and the document is closed afterwards.
        doc.finishPage(current); val bytes = ByteArrayOutputStream().also(doc::writeTo).toByteArray(); doc.close(); share(context, "$title.pdf", "application/pdf", bytes)
    }
}
