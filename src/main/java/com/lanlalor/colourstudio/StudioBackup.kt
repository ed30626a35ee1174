/*
 * Converts the app's JSON study state into a property-list backup and back. export copies the
 * store state and drops the signals entry. It restores any files and defaults captured by an
 * earlier decode, then writes fresh notebook, review, trash, collection and preference entries
 * over them. decode checks the header and file names and rebuilds a state object from those
 * entries. It also stores the raw files, defaults and evidence under the imported keys, so a later
 * export can carry them forward.
 */
package com.lanlalor.colourstudio

import java.util.Base64
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/** Portable study backup using Apple's property-list container. */
object StudioBackup {
    @Suppress("UNCHECKED_CAST")
    fun export(store: StudioStore): ByteArray {
        // Parsing the text form gives a separate object, so removing signals here leaves
        // store.state unchanged.
        val portable = JSONObject(store.state.toString())
        portable.remove("signals")
        val importedFiles = portable.objectValue("importedFiles")
        // Starts from files kept by a previous decode, base64-decoded back to bytes; the entries
        // written below replace any with the same name.
        val files = importedFiles.keys().asSequence().associateWith {
            Base64.getDecoder().decode(importedFiles.getString(it))
        }.toMutableMap()
        files["android-state.json"] = portable.toString().toByteArray(Charsets.UTF_8)
        files["notebook.json"] = portable.array("notebook").toString().toByteArray(Charsets.UTF_8)
        files["review-deck.json"] = portable.objectValue("review").toString().toByteArray(Charsets.UTF_8)
        files["notebook-deleted.json"] = portable.array("trash").toString().toByteArray(Charsets.UTF_8)
        // Existing collection entries keep their data; only indices from store.found that are not
        // yet keys get a new record, keyed as text, so 7 becomes "7".
        val collection = files["paper-collection.json"]?.let { JSONObject(it.decodeToString()) } ?: JSONObject()
        store.found.forEach {
            if (!collection.has("$it")) {
                collection.put("$it", JSONObject().put("firstFound", swiftNow()).put("uses", 1).put("contexts", JSONArray(listOf("Android study"))))
            }
        }
        files["paper-collection.json"] = collection.toString().toByteArray(Charsets.UTF_8)
        // Removed so the archive never carries this log, matching the check in decode.
        files.remove("learner-signals.json")
        val imported = portable.text("importedDefaults").ifEmpty { null }?.let { ApplePlist.read(Base64.getDecoder().decode(it)) as? Map<Any?, Any?> }
        // Imported defaults come first and the entries added below overwrite matching keys, so
        // current preferences win.
        val defaults = (imported ?: emptyMap()).toMutableMap()
        defaults += linkedMapOf<String, Any?>(
            "studio-icloud-sync-v2" to false,
            "studio-welcome-completed-v2" to store.flag("welcome"),
            "studio-launch-introduction-completed-v1" to store.flag("welcome"),
            "play-haptics" to store.flag("haptics", true),
            "play-calm" to store.flag("calm"),
            "studio-show-paper-names-v2" to store.flag("names"),
            "studio-vision-profile-v1" to store.text("vision", "none"),
            "human-centred-journey-v1" to JSONArray(store.completed.map { JSONObject().put("milestone", it).put("track", "selfConfirmed").put("completedAt", swiftNow()) }).toString().toByteArray(Charsets.UTF_8),
        )
        return ApplePlist.write(mapOf(
            "format" to "Colour Studio backup",
            "version" to 1,
            "appVersion" to "2.0",
            "createdAt" to Date(),
            "files" to files,
            "evidence" to portable.objectValue("importedEvidence").keys().asSequence().associateWith { Base64.getDecoder().decode(portable.objectValue("importedEvidence").getString(it)) },
            "defaults" to defaults,
        ))
    }

    @Suppress("UNCHECKED_CAST")
    fun decode(bytes: ByteArray): JSONObject {
        // Fails unless the root is a dictionary, the format string matches and the version is
        // exactly 1.
        val root = ApplePlist.read(bytes) as? Map<String, Any?> ?: error("Not a Colour Studio backup")
        require(root["format"] == "Colour Studio backup") { "Not a Colour Studio backup" }
        require((root["version"] as? Number)?.toInt() == 1) { "This backup needs a newer app" }
        val files = root["files"] as? Map<String, ByteArray> ?: error("Missing backup files")
        // Every file name must pass safe, so names such as ../x or a/b fail before any file is
        // read.
        require(files.keys.all(::safe))
        require("learner-signals.json" !in files) { "This backup contains a private suggestions log" }
        // Without android-state.json the state starts empty and is filled from the other files and
        // the block below.
        val state = files["android-state.json"]?.decodeToString()?.let(::JSONObject) ?: JSONObject()
        val defaults = root["defaults"] as? Map<String, Any?> ?: emptyMap()
        (defaults["human-centred-journey-v1"] as? ByteArray)?.let {
            state.put("completed", JSONArray(JSONArray(it.decodeToString()).objects().map { item -> item.text("milestone") }))
        }
        files["notebook.json"]?.let { state.put("notebook", JSONArray(it.decodeToString())) }
        files["review-deck.json"]?.let { state.put("review", JSONObject(it.decodeToString())) }
        files["notebook-deleted.json"]?.let { state.put("trash", JSONArray(it.decodeToString())) }
        files["paper-collection.json"]?.let { JSONObject(it.decodeToString()) }?.let { collection ->
            state.put("found", JSONArray(collection.keys().asSequence().mapNotNull { it.toIntOrNull()?.takeIf { index -> index in 0..41 } }.toList()))
        }
        // Campaign, endless-room and daily-puzzle files are translated only when no Android state
        // is present.
        if ("android-state.json" !in files) {
            files["play-campaign-v1.json"]?.let { campaign ->
                campaign.decodeToString().let(::JSONObject).let { mission ->
                    mission.objectValue("artworks").keys().forEach { state.put("mission-$it", true) }
                    mission.objectValue("drafts").let { drafts -> drafts.keys().forEach { id ->
                        val value = drafts.getJSONObject(id)
                        state.put("draft-$id", JSONObject().put("order", value.array("order")).put("a", value.text("first")).put("b", value.text("second")))
                    } }
                }
            }
            files["endless-room.json"]?.decodeToString()?.let(::JSONObject)?.let { state.put("endless-level", it.optInt("level", 1)) }
            files["daily-puzzles.json"]?.decodeToString()?.let(::JSONObject)?.let { daily ->
                daily.keys().forEach { day ->
                    val value = daily.getJSONObject(day)
                    val choices = value.array("choices")
                    var solved = 0
                    // The index counts the leading non-null choices, so [a, b, null, c] gives 2.
                    while (solved < choices.length() && !choices.isNull(solved)) solved += 1
                    state.put("daily-$day", JSONObject().put("index", solved).put("choices", choices))
                }
            }
        }
        listOf("haptics" to "play-haptics", "calm" to "play-calm", "names" to "studio-show-paper-names-v2", "vision" to "studio-vision-profile-v1").forEach {
            // Only keys present in the defaults are copied, and they replace values already in the
            // state.
            defaults[it.second]?.let { value -> state.put(it.first, value) }
        }
        // android-state.json is left out because export builds it again from the state.
        state.put("importedFiles", JSONObject(files.filterKeys { it != "android-state.json" }.mapValues { Base64.getEncoder().encodeToString(it.value) }))
        state.put("importedDefaults", Base64.getEncoder().encodeToString(ApplePlist.write(defaults)))
        val evidence = root["evidence"] as? Map<String, ByteArray> ?: emptyMap()
        require(evidence.keys.all(::safe))
        state.put("importedEvidence", JSONObject(evidence.mapValues { Base64.getEncoder().encodeToString(it.value) }))
        state.put("welcome", true)
        state.remove("signals")
        // Each notebook entry needs a non-blank id, and each non-blank colour must be # plus six
        // hex digits, such as #1A2b3C; otherwise decode fails.
        state.array("notebook").objects().forEach {
            require(it.text("id").isNotBlank())
            listOf("primaryHex", "secondaryHex", "accentHex").mapNotNull { key -> it.text(key).ifBlank { null } }.forEach { hex ->
                require(Regex("#[0-9a-fA-F]{6}").matches(hex)) { "A saved study contains an invalid colour" }
            }
        }
        return state
    }

    /**
     * Accepts only plain names: not blank, no leading dot, no slash or backslash, and no ".."
     * anywhere.
     */
    private fun safe(name: String) = name.isNotBlank() && !name.startsWith('.') && '/' !in name && '\\' !in name && ".." !in name
}
