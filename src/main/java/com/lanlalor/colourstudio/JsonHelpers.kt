/*
 * Helpers for reading org.json data with fallbacks, so a missing key gives a default or a fresh
 * empty array or object instead of null. The list helpers still throw a JSONException when an
 * element has the wrong type. normalise folds text into one comparable form. The @JvmName
 * functions forward to the extensions.
 */
package com.lanlalor.colourstudio

import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the list eagerly by index, so later edits to the array are not reflected in it.
 */
internal fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

internal fun JSONArray.strings(): List<String> = List(length()) { getString(it) }

internal fun JSONObject.text(key: String, default: String = ""): String {
    // A value that reads back as the text "null", whether a JSON null or the literal string, gives
    // the default.
    return optString(key, default).takeIf { it != "null" } ?: default
}

internal fun JSONObject.array(key: String): JSONArray = optJSONArray(key) ?: JSONArray()

internal fun JSONObject.objectValue(key: String): JSONObject = optJSONObject(key) ?: JSONObject()

// Seconds since the 2001-01-01 UTC reference date.
internal fun swiftNow(): Double = System.currentTimeMillis() / 1000.0 - 978307200.0

/**
 * Lowercases, splits accents off and drops them, then maps US to British spellings; "Gray Center*"
 * becomes "grey centre", and "δE" becomes "delta e".
 */
internal fun normalise(s: String): String = Normalizer.normalize(
    s.lowercase(),
    Normalizer.Form.NFD,
).replace(Regex("\\p{M}"), "")
    .replace("color", "colour")
    .replace("gray", "grey")
    .replace("center", "centre")
    .replace("*", "")
    .replace("\u03b4", "delta ")

internal fun JSONObject.obj(key: String): JSONObject = objectValue(key)

// Plain forms of the extensions above, for callers that pass the receiver as an argument; the JVM
// names keep them apart from the extensions.
@JvmName("textOf") internal fun text(o: JSONObject, key: String, default: String = ""): String = o.text(key, default)
@JvmName("objectsOf") internal fun objects(a: JSONArray): List<JSONObject> = a.objects()
@JvmName("stringsOf") internal fun strings(a: JSONArray): List<String> = a.strings()
@JvmName("arrayOf") internal fun array(o: JSONObject, key: String): JSONArray = o.array(key)
@JvmName("objectValueOf") internal fun objectValue(o: JSONObject, key: String): JSONObject = o.objectValue(key)
