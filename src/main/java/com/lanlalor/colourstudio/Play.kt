package com.lanlalor.colourstudio

import androidx.compose.runtime.Composable

@Composable
fun PlayPage(c: StudioContent, s: StudioStore, n: Navigator) {
    Page {
        Eyebrow("Play"); Title("Rooms to solve.")
        Eyebrow("Missions")
        c.missions.forEach { m ->
            val id = m.text("id")
            // A finished mission stays open, so it can be played again.
            PaperCard(m.text("title"), if (s.flag("mission-$id")) "Done · in your exhibition" else m.text("brief")) { n.go("mission/$id") }
        }
        Eyebrow("Endless")
        PaperCard("The endless room", "Round ${s.number("endless-level", 1)} · untimed sorting that grows finer") { n.go("endless") }
    }
}
