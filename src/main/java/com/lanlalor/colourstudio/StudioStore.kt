/*
 * Keeps the app's saved progress as one JSON object, loaded from a private file when the store is
 * built and held in Compose state. Each change edits that object, then calls save, which rewrites
 * the whole file atomically, swaps in a freshly parsed copy and bumps revision. Completed
 * missions, notebook entries with a thirty-day trash, found paper ids and a spaced-repetition
 * review schedule are all keys of the same object. Reminders are rescheduled whenever the review
 * schedule changes.
 */
package com.lanlalor.colourstudio

import android.content.Context
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Compact local JSON save model, written atomically. */
class StudioStore(private val context: Context) {
    private val file = AtomicFile(File(context.filesDir, "studio-state.json"))
    /**
     * load runs during construction, so file must be declared above this line.
     */
    var state by mutableStateOf(load()); private set
    var revision by mutableIntStateOf(0); private set
    private val reviewCards by lazy { StudioContent(context).root.array("review").objects() }

    private fun load(): JSONObject {
        return try {
            val raw = file.openRead().bufferedReader().use { it.readText() }
            JSONObject(raw)
        } catch (_: FileNotFoundException) {
            JSONObject()
        } catch (_: Exception) {
            // Preserve the unreadable value rather than silently replacing
            // somebody's saved work with an empty state.
            val source = File(context.filesDir, "studio-state.json")
            if (source.exists()) {
                source.copyTo(File(context.filesDir, "studio-state-unreadable-${System.currentTimeMillis()}.json"), overwrite = false)
            }
            // A broken save yields a state holding only this warning key, so every other lookup
            // falls back to its default.
            JSONObject().put("storageWarning", "The previous save could not be read. A copy has been kept on this device.")
        }
    }

    fun save() {
        val stream = file.startWrite()
        try {
            stream.write(state.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
            // Reassigning a newly parsed copy gives the state holder a different reference, so
            // Compose readers see the change even after in-place puts on the old object.
            state = JSONObject(state.toString())
            revision += 1
        } catch (error: Exception) {
            // failWrite drops the partial write, so the previous file stays intact before the
            // error is passed on.
            file.failWrite(stream)
            throw error
        }
    }

    fun flag(key: String, value: Boolean = false): Boolean = state.optBoolean(key, value)
    fun text(key: String, default: String = ""): String = state.text(key, default)
    fun number(key: String, value: Int = 0): Int = state.optInt(key, value)

    fun set(key: String, value: Any) {
        state.put(key, value)
        save()
    }

    val completed: Set<String> get() = state.array("completed").strings().toSet()
    fun complete(id: String) {
        set("completed", JSONArray((completed + id).toList()))
        scheduleReview(id)
    }

    // The field studies and their inventory are kept as newline-joined texts, one line each.
    fun saveCollection(inventory: List<String>, collection: List<String>) {
        // This key is put without saving; the set call below writes both keys in one save.
        state.put("inventory", inventory.joinToString("\n"))
        set("collection", collection.joinToString("\n"))
    }

    val entries: List<JSONObject> get() = state.array("notebook").objects()
    val found: Set<Int> get() = state.array("found").let { array -> (0 until array.length()).map { array.getInt(it) }.toSet() }
    fun recordColours(hexes: List<String>, content: StudioContent) {
        // Only ids of papers whose hex appears in the list are added, and the set removes
        // duplicates.
        val ids = content.papers.filter { it.hex in hexes }.map { it.id }
        set("found", JSONArray((found + ids).toList()))
    }

    fun entry(title: String, hexes: List<String>, note: String, kind: String = "mission") {
        val entry = JSONObject()
            .put("id", UUID.randomUUID().toString().uppercase(Locale.ROOT))
            .put("createdAt", swiftNow())
            .put("kind", kind)
            .put("title", title)
            .put("primaryHex", hexes.firstOrNull() ?: "#727272")
            .put("note", note)
            .put("reflection", "")
        hexes.getOrNull(1)?.let { entry.put("secondaryHex", it) }
        hexes.getOrNull(2)?.let { entry.put("accentHex", it) }
        set("notebook", JSONArray(listOf(entry) + entries))
    }

    fun reflect(id: String, text: String) {
        entries.firstOrNull { it.text("id") == id }?.put("reflection", text)
        save()
    }

    fun delete(id: String) {
        val entry = entries.firstOrNull { it.text("id") == id } ?: return
        // Thirty days in seconds is 2,592,000, matching the second-based swiftNow values. Expired
        // trash is only pruned when another entry is deleted.
        val thirtyDays = 30.0 * 24 * 60 * 60
        val retained = state.array("trash").objects().filter { swiftNow() - it.optDouble("deletedAt") < thirtyDays }
        state.put("notebook", JSONArray(entries.filterNot { it.text("id") == id }))
        state.put("trash", JSONArray(retained + JSONObject().put("entry", entry).put("deletedAt", swiftNow())))
        save()
    }

    @Throws(JSONException::class)
    fun undoDelete(id: String) {
        val retained = state.array("trash").objects()
        // An id not found in the trash returns without saving.
        val wrapper = retained.firstOrNull { it.obj("entry").text("id") == id } ?: return
        state.put("notebook", JSONArray(listOf(wrapper.getJSONObject("entry")) + entries))
        // Identity comparison removes just this wrapper, even if another trash item holds the same
        // id.
        state.put("trash", JSONArray(retained.filterNot { it === wrapper }))
        save()
    }

    private fun scheduleReview(missionId: String) {
        val review = state.obj("review")
        reviewCards
            .filter { it.text("requires") == missionId }
            .forEach { card ->
                val id = card.text("id")
                // New cards start in box 0 and are due now, so they show up in due at once. Cards
                // that already have a schedule keep it.
                if (!review.has(id)) review.put(id, JSONObject().put("box", 0).put("correctStreak", 0).put("due", swiftNow()))
            }
        set("review", review)
        Reminders.schedule(context, this)
    }

    val due: List<String>
        get() = reviewCards
            .filter { completed.contains(it.text("requires")) }
            // A card is due when it has no schedule yet or its due time has passed.
            .filter { !state.obj("review").has(it.text("id")) || state.obj("review").getJSONObject(it.text("id")).optDouble("due") <= swiftNow() }
            .map { it.text("id") }

    fun reviewed(id: String, correct: Boolean) {
        val review = state.obj("review")
        val current = review.obj(id)
        // A correct answer moves the card up one box, capped at 4. A wrong answer resets it to 0.
        // For example, box 2 answered correctly becomes box 3 and is due in 14 days, or 1,209,600
        // seconds.
        val box = if (correct) (current.optInt("box") + 1).coerceAtMost(4) else 0
        val days = listOf(1, 3, 7, 14, 30)[box]
        current.put("box", box).put("due", swiftNow() + days * 24 * 60 * 60).put("lastAnswered", swiftNow())
            .put("correctStreak", if (correct) current.optInt("correctStreak") + 1 else 0)
        review.put(id, current)
        set("review", review)
        Reminders.schedule(context, this)
    }

    fun restore(newState: JSONObject) {
        val previous = state
        // If the write fails, the old state is put back before the error is rethrown.
        state = newState
        try {
            save()
        } catch (error: Exception) {
            state = previous
            throw error
        }
    }

    // Settings stay as they are; studies, progress, reviews and signals go.
    fun reset() = restore(JSONObject(state, arrayOf("haptics", "calm", "names", "appearance", "vision", "reminders", "reminder-time", "suggestions", "projector", "steady-brightness", "exercise-brightness", "cohort")))
}
