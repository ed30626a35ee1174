/*
 * Converts property-list bytes into plain Kotlin values (Map, List, String, Long, Double, Boolean,
 * ByteArray, Date or null), and converts such values back into XML plist bytes. read takes the
 * binary path when the first eight bytes are bplist00. Otherwise it parses the input as XML and
 * walks the elements with readElements and readParse. write only ever produces XML, through
 * writeXml. Both readers stop at 32 levels of nesting, and the binary reader also fails on
 * reference cycles.
 */
package com.lanlalor.colourstudio

import java.io.ByteArrayInputStream
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.Base64
import java.util.Date
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

internal object ApplePlist {
    private const val LIMIT = 64 * 1024 * 1024

    fun read(bytes: ByteArray): Any? {
        // The eight-byte minimum lets the prefix check read its slice safely. LIMIT also bounds
        // the string and data lengths that Binary decodes.
        require(bytes.size in 8..LIMIT) { "Backup is empty or too large." }
        return if (String(bytes, 0, 8, Charsets.US_ASCII) == "bplist00") Binary(bytes).read()
        else {
            val factory = DocumentBuilderFactory.newInstance()
            val xml = String(bytes).also {
                // Entity declarations are rejected outright. A DOCTYPE without an internal subset
                // is removed rather than rejected, so that the disallow-doctype-decl feature set
                // below does not refuse an ordinary plist header.
                require(!Regex("<!ENTITY", RegexOption.IGNORE_CASE).containsMatchIn(it)) {
                    "Entity declarations are not allowed in a backup"
                }
            }.replace(Regex("<!DOCTYPE[^>]*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))) { declaration ->
                require('[' !in declaration.value && ']' !in declaration.value) {
                    "Internal document subsets are not allowed"
                }
                ""
            }
            // Each feature is set inside runCatching, so a parser that does not support it is
            // still used instead of failing.
            runCatching {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }
            runCatching {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            }
            runCatching {
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            }
            val doc = factory.newDocumentBuilder().apply {
                // Any external entity the parser still requests resolves to empty text.
                setEntityResolver { _, _ -> InputSource(StringReader("")) }
            }.parse(xml.encodeToByteArray().inputStream())
            require(doc.documentElement.tagName == "plist")
            // single() throws unless the plist element has exactly one element child.
            readParse(readElements(doc.documentElement).single(), 0)
        }
    }

    private fun readElements(e: Element): List<Element> =
        (0 until e.childNodes.length).mapNotNull { e.childNodes.item(it) as? Element }

    private fun readParse(e: Element, depth: Int): Any? {
        require(depth < 32)
        return when (e.tagName) {
            "dict" -> {
                val children = readElements(e)
                // Dict children must alternate key then value, which chunked(2) turns into pairs.
                // A duplicate key keeps its last value, because associate overwrites earlier
                // entries.
                require(children.size % 2 == 0)
                children.chunked(2).associate {
                    require(it[0].tagName == "key")
                    it[0].textContent to readParse(it[1], depth + 1)
                }
            }
            "array" -> readElements(e).map { readParse(it, depth + 1) }
            "string", "key" -> e.textContent
            "integer" -> e.textContent.toLong()
            "real" -> e.textContent.toDouble()
            "true" -> true
            "false" -> false
            "data" -> Base64.getMimeDecoder().decode(e.textContent)
            "date" -> Date.from(Instant.parse(e.textContent))
            else -> error("Unsupported backup value")
        }
    }

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Boolean is matched before Number, and Double or Float before the general Number case, so
     * they become true/false and real. Anything else, null included, becomes a string of its
     * toString, with null giving an empty string.
     */
    private fun writeXml(v: Any?): String = when (v) {
        is Map<*, *> -> "<dict>${v.entries.joinToString("") { "<key>${escape(it.key.toString())}</key>${writeXml(it.value)}" }}</dict>"
        is List<*> -> "<array>${v.joinToString("") { writeXml(it) }}</array>"
        is ByteArray -> "<data>${Base64.getEncoder().encodeToString(v)}</data>"
        is Date -> "<date>${v.toInstant()}</date>"
        is Boolean -> if (v) "<true/>" else "<false/>"
        is Double, is Float -> "<real>$v</real>"
        is Number -> "<integer>$v</integer>"
        else -> "<string>${escape(v?.toString().orEmpty())}</string>"
    }

    fun write(value: Any?) = """<?xml version="1.0" encoding="UTF-8"?><plist version="1.0">${writeXml(value)}</plist>""".encodeToByteArray()

    /**
     * The trailer supplies the width of offset-table entries (offsetSize), the width of object
     * references (refSize), the object count, the root object index and the offset-table start.
     */
    private class Binary(val b: ByteArray) {
        // The trailer occupies the last 32 bytes of the file.
        val trailer = b.size - 32
        val offsetSize = b[trailer + 6].toInt() and 0xff
        val refSize = b[trailer + 7].toInt() and 0xff
        val count = uint(trailer + 8, 8).also { require(it in 1..100_000) }.toInt()
        val top = uint(trailer + 16, 8).toInt()
        val table = uint(trailer + 24, 8).toInt()
        // Holds the indices on the current decoding path. obj adds an index on entry and removes
        // it in finally, so revisiting an ancestor fails while an object shared by sibling
        // branches still decodes.
        val active = mutableSetOf<Int>()

        // Reads a big-endian unsigned value, for example bytes 01 02 with n = 2 give 258.
        fun uint(at: Int, n: Int): Long {
            require(n in 1..8 && at >= 0 && at.toLong() + n <= b.size)
            var v = 0L
            repeat(n) { v = (v shl 8) or (b[at + it].toLong() and 0xff) }
            return v
        }

        fun read() = obj(top, 0)

        fun obj(index: Int, depth: Int): Any? {
            require(depth < 32 && index in 0 until count && active.add(index)) { "Invalid recursive backup" }
            try {
                val p = uint(table + index * offsetSize, offsetSize).toInt()
                require(p in 8 until trailer)
                var i = p + 1
                val tag = b[p].toInt() and 0xff
                val type = tag shr 4
                var size = tag and 0xf
                // For data, ASCII, UTF-16, array and dict values, a low nibble of 15 means the
                // real length follows as an integer marker whose low nibble is log2 of its byte
                // width. Marker 0x11 therefore means a 2-byte length.
                if (size == 15 && type in setOf(4, 5, 6, 10, 13)) {
                    val marker = b[i++].toInt() and 0xff
                    require(marker shr 4 == 1)
                    val n = 1 shl (marker and 15)
                    size = uint(i, n).also { require(it in 0..LIMIT) }.toInt()
                    i += n
                }
                fun refs(start: Int, n: Int) = List(n) {
                    uint(start + it * refSize, refSize).also { r -> require(r in 0 until count) }.toInt()
                }
                return when (type) {
                    0 -> when (size) { 8 -> false; 9 -> true; else -> null }
                    // The low nibble is log2 of the byte width, so size 3 reads 8 bytes.
                    1 -> uint(i, 1 shl size)
                    2 -> ByteBuffer.wrap(b, i, (1 shl size).also { require(it == 4 || it == 8) }).order(ByteOrder.BIG_ENDIAN).let {
                        if (1 shl size == 4) it.float.toDouble() else it.double
                    }
                    // Dates are stored as seconds since 2001-01-01.
                    3 -> Date((ByteBuffer.wrap(b, i, 8).double + 978307200L).times(1000).toLong())
                    4 -> b.copyOfRange(i, i.also { require(it + size <= table) } + size)
                    5 -> String(b, i, (i.also { require(it + size <= table) } + size) - i, Charsets.US_ASCII)
                    // For UTF-16 the size counts 16-bit units, so the byte span is size * 2.
                    6 -> String(b, i, (i.also { require(it + size * 2 <= table) } + size * 2) - i, Charsets.UTF_16BE)
                    10 -> refs(i, size).map { obj(it, depth + 1) }
                    // A dict stores all key references first and all value references after them.
                    // Each key object is turned into a String with toString.
                    13 -> refs(i, size).zip(refs(i + size * refSize, size)).associate { (k, v) -> obj(k, depth + 1).toString() to obj(v, depth + 1) }
                    else -> error("Unsupported binary backup value")
                }
            } finally { active.remove(index) }
        }
    }
}
