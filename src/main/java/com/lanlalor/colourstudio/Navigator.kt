/*
 * Keeps the selected tab and a separate stack of route strings for each tab, both held in Compose
 * state so that readers recompose when either one is reassigned. Both values are loaded from the
 * store at construction. Every change writes them back into store.state and calls store.save(). go
 * pushes onto the current tab's stack, back pops it, and route reads its top. link switches tabs
 * and replaces that tab's stack with at most one route.
 */
package com.lanlalor.colourstudio

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

class Navigator(val store: StudioStore) {
    var tab by mutableStateOf(store.text("tab", "today")); private set
    /**
     * Maps each tab id to a JSON array of routes, oldest first, so the current screen is the last
     * entry.
     */
    var paths by mutableStateOf(store.state.objectValue("paths")); private set

    val route: String get() = paths.array(tab).strings().lastOrNull().orEmpty()
    private fun save() { store.state.put("tab", tab); store.state.put("paths", paths); store.save() }
    fun tab(id: String) { tab = id; save() }
    fun go(route: String) {
        // Copies paths and then reassigns it, because editing the JSONObject in place would not
        // change the state value and would not trigger recomposition.
        val next = JSONObject(paths.toString())
        next.put(tab, JSONArray(paths.array(tab).strings() + route))
        paths = next
        save()
    }
    fun back() {
        val next = JSONObject(paths.toString())
        // dropLast on an empty stack gives an empty list, so calling back with nothing pushed
        // keeps the stack empty but still saves.
        next.put(tab, JSONArray(paths.array(tab).strings().dropLast(1)))
        paths = next
        save()
    }

    // Opens a colourstudio:// link on its tab; unknown hosts or missing targets return false.
    fun link(uri: Uri, content: StudioContent): Boolean {
        if (uri.scheme != "colourstudio") return false
        val id = uri.pathSegments.firstOrNull().orEmpty()
        val target = when (uri.host?.lowercase()) {
            "today" -> "today" to ""
            "daily" -> "today" to "daily"
            "review" -> "today" to "review"
            "pilot" -> "today" to "pilot"
            "about" -> "today" to "about"
            "display" -> "today" to "display"
            "learn" -> "learn" to if (content.milestones.any { it.text("id") == id }) "exercise/${content.milestoneItem(id)}" else ""
            "studio", "exercise" -> if (content.item(id) != null) "learn" to "exercise/$id" else return false
            "search", "dictionary" -> "search" to ""
            "term" -> if (content.term(id) != null) "search" to "term/$id" else return false
            "paper" -> if (id.toIntOrNull() in 0..41) "search" to "paper/$id" else return false
            "play" -> "play" to when {
                id == "endless" -> "endless"
                content.missions.any { it.text("id") == id } -> "mission/$id"
                else -> ""
            }
            "notebook" -> "notebook" to ""
            "paperbox" -> "notebook" to "paperbox"
            else -> return false
        }
        // tab must be set before the put so the new stack is stored under the target tab; whatever
        // stack that tab had before is replaced, not appended to.
        tab = target.first
        val next = JSONObject(paths.toString())
        next.put(tab, JSONArray(if (target.second.isBlank()) emptyList() else listOf(target.second)))
        paths = next
        // A cohort value longer than 40 characters is ignored, not shortened.
        uri.getQueryParameter("cohort")?.takeIf { it.length <= 40 }?.let { source -> store.state.put("cohort", source) }
        save()
        return true
    }
}
