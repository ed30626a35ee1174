/*
 * Turns a name and a list of (label, hex) pairs into bytes for a palette format picked by a
 * string, and reads back only the JSON format it writes. encode checks the colour count and every
 * hex before it branches, and any format string it does not recognise produces a plain text
 * listing. decode checks the format marker and the version and applies the same 1 to 256 colour
 * limit.
 */
package com.lanlalor.colourstudio

import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

object PaletteFormats {
    fun encode(format: String, name: String, colours: List<Pair<String, String>>): ByteArray {
        require(colours.isNotEmpty() && colours.size <= 256)
        // Every hex goes through ColourEngine.rgb before any branch runs, so anything that call
        // raises surfaces before output is built.
        colours.forEach { (_, hex) -> ColourEngine.rgb(hex) }
        return when (format) {
            "colourpalette" -> JSONObject().put("format", "Colour Studio palette").put("version", 1).put("name", name)
                .put("colours", JSONArray(colours.map { (label, hex) -> JSONObject().put("name", label).put("hex", hex) }))
                .toString(2).toByteArray()
            "gpl" -> buildString {
                append("GIMP Palette\nName: ").append(name.replace('\n', ' ')).append("\nColumns: 4\n# sRGB, Colour Studio\n")
                // Each component is multiplied by 255 and truncated, so 0.5 becomes 127. Newlines
                // become spaces so each colour stays on one line.
                colours.forEach { (label, hex) ->
                    append(ColourEngine.rgb(hex).map { (255 * it).toInt() }.joinToString(" ")).append('\t')
                        .append(label.replace('\n', ' ')).append('\n')
                }
            }.toByteArray()
            "ase" -> {
                // Blocks: 0xC001 opens the named group, 1 is a colour entry, 0xC002 closes the group.
                val blocks = ByteArrayOutputStream()
                val dataOut = DataOutputStream(blocks)
                fun block(type: Int, data: ByteArray) {
                    // Each block is a big-endian 2-byte type, then a 4-byte data length, then the
                    // data.
                    dataOut.writeShort(type); dataOut.writeInt(data.size); dataOut.write(data)
                }
                fun title(value: String): ByteArray = ByteArrayOutputStream().also {
                    // The count includes the zero terminator, so "Sea" writes 4, then six bytes of
                    // characters, then 0, for ten bytes in all.
                    DataOutputStream(it).run { writeShort(value.length + 1); value.forEach { char -> writeChar(char.code) }; writeShort(0) }
                }.toByteArray()
                block(0xC001, title(name))
                colours.forEach { (label, hex) ->
                    val entry = ByteArrayOutputStream()
                    // An entry holds its title, the 4-byte model tag, three big-endian floats from
                    // ColourEngine.rgb, and then a closing short.
                    DataOutputStream(entry).run { write(title(label)); writeBytes("RGB "); ColourEngine.rgb(hex).forEach { writeFloat(it.toFloat()) }; writeShort(2) }
                    block(1, entry.toByteArray())
                }
                block(0xC002, ByteArray(0))
                // The block count adds the group open and close blocks to the colours, so three
                // colours give 5.
                ByteArrayOutputStream().also { buffer ->
                    DataOutputStream(buffer).run { writeBytes("ASEF"); writeShort(1); writeShort(0); writeInt(colours.size + 2); write(blocks.toByteArray()) }
                }.toByteArray()
            }
            "swatches" -> {
                val swatches = colours.map { (_, hex) ->
                    val hsv = FloatArray(3); Color.colorToHSV(Color.parseColor(hex), hsv)
                    // colorToHSV gives hue in degrees, so dividing by 360 puts it in 0..1 like
                    // saturation and brightness.
                    JSONObject().put("hue", hsv[0] / 360).put("saturation", hsv[1]).put("brightness", hsv[2]).put("alpha", 1).put("colorSpace", 0)
                }
                ByteArrayOutputStream().also {
                    // use closes the zip before toByteArray runs, so the archive is complete in
                    // the buffer.
                    ZipOutputStream(it).use { zip -> zip.putNextEntry(ZipEntry("Swatches.json"))
                        zip.write(JSONArray(listOf(JSONObject().put("name", name).put("swatches", JSONArray(swatches)))).toString().toByteArray()); zip.closeEntry() }
                }.toByteArray()
            }
            "css" -> ":root {\n${colours.mapIndexed { index, (label, hex) -> "  --colour-${index + 1}: ${hex.lowercase()}; /* ${label.replace("*/", "")} */" }.joinToString("\n")}\n}\n".toByteArray()
            else -> "$name, from Colour Studio (sRGB)\n${colours.joinToString("\n") { (label, hex) -> "$hex  $label" }}\n".toByteArray()
        }
    }


    fun decode(bytes: ByteArray): Pair<String, List<Pair<String, String>>> {
        require(bytes.size <= 1_048_576)
        val root = JSONObject(bytes.toString(Charsets.UTF_8))
        // Accepts only the colourpalette branch's output: the same format marker and version 1.
        require(root.text("format") == "Colour Studio palette" && root.optInt("version") == 1)
        val colours = root.array("colours").objects().map { it.text("name") to it.text("hex") }
        require(colours.size in 1..256); colours.forEach { ColourEngine.rgb(it.second) }
        return root.text("name", "Imported palette") to colours
    }
}
