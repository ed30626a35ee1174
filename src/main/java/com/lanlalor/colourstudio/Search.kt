package com.lanlalor.colourstudio

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.json.JSONObject

/**
 * The dictionary: terms and papers as one list of rows. A paper becomes a row whose "term" is its
 * name and whose "definition" is its family, so both kinds are searched and ranked alike.
 */
@Composable
fun SearchPage(c: StudioContent, n: Navigator) {
    var query by rememberSaveable { mutableStateOf("") }
    val terms = c.terms.sortedWith(SearchPageTermComparator()).map { JSONObject(it.toString()).put("route", "term/${it.text("id")}") }
    val papers = c.papers.map { JSONObject().put("term", it.name).put("definition", it.family).put("detail", "Paper · ${it.family} · ${it.hex}").put("route", "paper/${it.id}") }
    val q = normalise(query.trim())
    val rows = if (q.isEmpty()) terms + papers else (terms + papers).mapNotNull { row ->
        val term = normalise(row.text("term"))
        // Lower is better: the whole term, then its start, then anywhere in it, then the definition.
        val score = when {
            term == q -> 0
            term.startsWith(q) -> 1
            q in term -> 2
            q in normalise(row.text("definition")) -> 3
            else -> return@mapNotNull null
        }
        row to score
    }.sortedWith(SearchPagePairComparator()).map { it.first }
    Page {
        Eyebrow("Dictionary"); Title("Look it up.")
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Terms and papers") }, singleLine = true)
        if (rows.isEmpty()) Note("Nothing matches \"$query\".")
        rows.forEach { row -> PaperCard(row.text("term"), row.text("detail", row.text("definition"))) { n.go(row.text("route")) } }
    }
}

@Composable
fun TermPage(c: StudioContent, id: String) {
    val term = c.term(id) ?: return
    Page { Eyebrow("Dictionary"); Title(term.text("term")); Body(term.text("definition")) }
}

@Composable
fun PaperPage(c: StudioContent, s: StudioStore, id: Int) {
    val paper = c.papers.first { it.id == id }
    Page {
        Eyebrow("Paper ${paper.id + 1} of ${c.papers.size}")
        Swatches(listOf(paper.hex), 160)
        Title(paper.name)
        Body(paper.hex)
        Body("CIELAB L* ${"%.1f".format(paper.lab.l)} · a* ${"%.1f".format(paper.lab.a)} · b* ${"%.1f".format(paper.lab.b)}")
        Note("Family: ${paper.family}")
        Note(if (paper.id in s.found) "Found: it is in your paperbox." else "Not yet found.")
    }
}
