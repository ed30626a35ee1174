package com.lanlalor.colourstudio

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlayTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private var shown: ActivityScenario<MainActivity>? = null
    // One activity at a time, so the page found is the one the link opened.
    private fun open(link: String) = ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("colourstudio://$link"))).also { shown?.close(); shown = it }
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * A mission counts as done when the store's flag mission-<id> is set.
     */
    private fun done(id: String) = StudioStore(app).flag("mission-$id")

    @Test fun orderMissionRefusesWrongOrderThenSavesAndShowsDone() {
        open("play")
        click("Dark to light")
        click("Compare my arrangement")
        // The starting order is refused with a hint, and no entry is saved; the single entry
        // checked below comes from the second try.
        rule.onNodeWithText("Compare adjacent papers", substring = true).assertExists()
        // Periwinkle, Moss, Parchment, Brick, Camel becomes Moss, Brick, Periwinkle, Camel, Parchment.
        listOf(1, 3, 2, 4).forEach { rule.onAllNodesWithContentDescription("Move up")[it].performScrollTo().performClick() }
        click("Compare my arrangement")
        assertEquals(listOf("Dark to light", "#3F4A2E"), StudioStore(app).entries.single().let { listOf(it.text("title"), it.text("primaryHex")) })
        open("play")
        rule.onNodeWithText("Done · in your exhibition").assertExists()
    }

    @Test fun contextFinishesOnObservationAndPrintUnlocksAtTarget() {
        open("play/oneGreyTwoRooms")
        click("Remove the grounds")
        // Removing the grounds alone leaves the mission open; reporting the shift finishes it.
        assertTrue(!done("oneGreyTwoRooms"))
        click("I saw a shift")
        assertTrue(done("oneGreyTwoRooms"))
        open("play/whiteOnColour")
        // White on Amber, then Cerulean (3.6:1) stays locked; Paprika (4.9:1) reaches 4.5:1.
        rule.onNodeWithText("Add to my exhibition").assertIsNotEnabled()
        click("Cerulean")
        rule.onNodeWithText("Add to my exhibition").assertIsNotEnabled()
        click("Paprika")
        click("Add to my exhibition")
        assertTrue(done("whiteOnColour"))
    }

    // The room reuses a stored arrangement of the round's papers, so each case starts from one.
    private fun endless(level: Int, reversed: Boolean) {
        // Level 1 gives the seed 1 × 97 + 246226517 = 246226614; correct is that round's right
        // order.
        val correct = EndlessGenerator.round(level, level.toULong() * 97uL + 246226517uL, Vision.none).correct
        StudioStore(app).run { set("endless-level", level); set("endless-order", JSONArray(if (reversed) correct.reversed() else correct)) }
        open("play/endless")
        click("Compare my arrangement")
    }

    @Test fun endlessAcceptsOrderAndHueReverseThenMovesOn() {
        // Level 1 reversed is refused, level 2 in order is accepted, and level 3 reversed is
        // accepted before moving on.
        endless(1, reversed = true)
        rule.onNodeWithText("There is still a step", substring = true).assertExists()
        endless(2, reversed = false)
        rule.onNodeWithText("A smooth sequence", substring = true).assertExists()
        endless(3, reversed = true)
        click("A finer round")
        rule.onNodeWithText("ROUND 4 · UNTIMED").assertExists()
        open("play")
        // Reopening play shows round 4, so the new level outlasts the room.
        rule.onNodeWithText("Round 4", substring = true).assertExists()
    }
}
