/*
 * Reads content.json from the app assets once, when the object is built, and keeps the parsed tree
 * in root. Papers are turned into Paper values with a Lab built from a three-number array, and
 * every other section stays as raw JSONObject lists. The lookup functions below search those lists
 * by id.
 */
package com.lanlalor.colourstudio

import android.content.Context
import org.json.JSONObject

class StudioContent(context: Context) {
    /**
     * A missing asset throws IOException and malformed JSON throws JSONException, so construction
     * fails outright. Every property below reads root, so it must be declared first: initializers
     * run top to bottom.
     */
    val root = JSONObject(context.assets.open("content.json").bufferedReader().use { it.readText() })

    val papers: List<Paper> = objects(root.array("papers")).map { value ->
        val lab = value.array("lab")
        Paper(
            value.getInt("id"),
            value.getString("name"),
            value.getString("hex"),
            Lab(lab.getDouble(0), lab.getDouble(1), lab.getDouble(2)),
            value.getString("family")
        )
    }
    val phases: List<JSONObject> = objects(root.array("phases"))
    val milestones: List<JSONObject> = objects(root.array("milestones"))
    val items: List<JSONObject> = objects(root.array("items"))
    val terms: List<JSONObject> = objects(root.array("terms"))
    val lessons: List<JSONObject> = objects(root.array("lessons"))
    val missions: List<JSONObject> = objects(root.array("missions"))
    val briefs: List<JSONObject> = objects(root.array("briefs"))
    val meaning: List<JSONObject> = objects(root.array("meaning"))
    val light: List<JSONObject> = objects(root.array("light"))

    /**
     * These are linear scans that return the first match, so with duplicate ids the earlier entry
     * wins; they return null when nothing matches.
     */
    fun item(id: String) = items.firstOrNull { it.text("id") == id }
    fun lesson(id: String) = lessons.firstOrNull { it.text("id") == id }
    fun term(id: String) = terms.firstOrNull { it.text("id") == id }

    // Maps a milestone id to the item it opens; unknown ids map to themselves.
    fun milestoneItem(id: String) = when (id) {
        "hook" -> "threeBowls"
        "reality" -> "whatIsColour"
        "afterimage" -> "afterimage"
        "digitalGlitch" -> "cameraHunt"
        "attributes" -> "attributes"
        "models" -> "models"
        "relationships" -> "harmony"
        "analogGlitch" -> "stickyNote"
        "interaction" -> "oneBecomesTwo"
        "everyday" -> "meaning"
        "sandbox" -> "posterBrief"
        "standards" -> "screenToPrint"
        else -> id
    }
}
