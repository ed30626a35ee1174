package com.lanlalor.colourstudio

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ContentTest {
    private val c = StudioContent(ApplicationProvider.getApplicationContext())

    @Test fun contentLoadsWhole() {
        assertEquals(42, c.papers.size); assertEquals(54, c.terms.size)
        c.papers.forEachIndexed { i, p ->
            assertEquals(i, p.id)
            val lab = ColourEngine.lab(p.hex)
            assertTrue(p.name, abs(lab.l - p.lab.l) <= .05 && abs(lab.a - p.lab.a) <= .05 && abs(lab.b - p.lab.b) <= .05)
        }
        // Every id the code names, and every item a milestone opens, resolves.
        (c.milestones.map { c.milestoneItem(it.text("id")) } + listOf("buttonBrief", "dataBrief", "posterBrief", "vanishingBoundary", "twoBecomeOne", "stylist", "photoPalette", "productionBrief", "studyPlates", "otherEyes", "colourMemory"))
            .forEach { assertNotNull(it, c.item(it)) }
        assertEquals(12, c.milestones.size)
        c.milestones.forEach { m -> assertTrue(c.phases.any { it.text("id") == m.text("phase") }) }
        c.items.filter { it.has("lessonID") }.forEach { assertNotNull(c.lesson(it.text("lessonID"))) }
        // Each answer names one of its own choices.
        c.light.forEach { assertTrue(it.text("answer") in it.array("choices").strings()) }
        c.meaning.forEach { m -> assertTrue(m.array("options").objects().any { it.text("name") == m.text("answer") }) }
        c.root.array("review").objects().forEach { card ->
            assertTrue(card.optInt("answer") in card.array("options").strings().indices)
            assertTrue(c.milestones.any { it.text("id") == card.text("requires") })
        }
        assertEquals(setOf("order", "context", "print"), c.missions.map { it.text("mechanic") }.toSet())
        c.briefs.forEach { b -> listOf("dominant", "secondary", "accent", "text").forEach { assertTrue(b.objectValue("start").getInt(it) in c.papers.indices) } }
    }
}
