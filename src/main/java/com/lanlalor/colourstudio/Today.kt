package com.lanlalor.colourstudio

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.time.LocalDate

@Composable
fun TodayPage(c: StudioContent, s: StudioStore, n: Navigator) {
    val date = LocalDate.now()
    val daily = s.state.objectValue("daily-$date")
    val index = daily.optInt("index")
    val due = s.due.size
    val next = c.milestones.firstOrNull { it.text("id") !in s.completed }
    Page {
        Eyebrow("Colour Studio"); Title("A few minutes of looking.")
        // Set only when load kept an unreadable save aside.
        val warning = s.text("storageWarning")
        if (warning.isNotBlank()) Text(warning, color = MaterialTheme.colorScheme.error)
        if (!s.flag("welcome")) PaperCard("Take the 90-second tour", "Three bowls of water, and why your senses report change.") { s.set("welcome", true); n.go("exercise/threeBowls") }
        PaperCard("Today's puzzle", when (index) {
            0 -> "Puzzle ${DailyPuzzle.number(date)} · three questions"
            3 -> "Done · ${daily.optInt("correct")} of 3 right"
            else -> "Continue at question ${index + 1} of 3"
        }) { n.go("daily") }
        PaperCard("Review cards", if (due == 0) "No cards due" else "$due due now") { n.go("review") }
        if (next != null) PaperCard("Next step: ${next.text("title")}", c.item(c.milestoneItem(next.text("id")))?.text("title").orEmpty()) { n.go("exercise/${c.milestoneItem(next.text("id"))}") }
        else Note("Every guided step is complete.")
        PaperCard("Display check", "Screen filters, colour modes and steady brightness.") { n.go("display") }
        PaperCard("Settings", "Appearance, reminders, backup and more.") { n.go("settings") }
    }
}

@Composable
fun LearnPage(c: StudioContent, s: StudioStore, n: Navigator) {
    val completed = s.completed
    Page {
        Eyebrow("The guided path"); Title("Learn by looking.")
        c.phases.forEach { phase ->
            Eyebrow(phase.text("title"))
            c.milestones.filter { it.text("phase") == phase.text("id") }.forEach { m ->
                PaperCard(m.text("title"), if (m.text("id") in completed) "Done" else "To do") { n.go("exercise/${c.milestoneItem(m.text("id"))}") }
            }
        }
        Eyebrow("Studio exercises")
        // Items a milestone already opens are listed once, on the path above.
        val onPath = c.milestones.map { c.milestoneItem(it.text("id")) }.toSet()
        c.items.filter { it.text("id") !in onPath }.forEach { item -> PaperCard(item.text("title"), item.text("subtitle")) { n.go("exercise/${item.text("id")}") } }
    }
}
