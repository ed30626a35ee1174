package com.lanlalor.colourstudio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class NotebookTest {
    /**
     * An empty rule launches nothing, so each test starts MainActivity itself with the link it
     * needs.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private fun open(link: String) = ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("colourstudio://$link")))

    @Test fun reflectionIsKeptAndDeleteUndone() {
        // Seeded before launch so the notebook lists it when it opens; its title is the text later
        // lost on delete and found again on undo.
        StudioStore(app).entry("Two greys", listOf("#808080"), "Same grey, two grounds.")
        open("notebook")
        rule.onNodeWithText("Reflection").performTextInput("Lighter on dark")
        // There is no save step: the typed reflection is already in the store when it is read
        // back.
        assertEquals("Lighter on dark", StudioStore(app).entries.single().text("reflection"))
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Two greys").assertDoesNotExist()
        rule.onNodeWithText("Undo delete").performClick()
        rule.onNodeWithText("Two greys").assertExists()
        // Undo brings back the entry with its reflection, not a blank copy.
        rule.onNodeWithText("Lighter on dark").assertExists()
    }

    // Picks a file through the activity's result registry, as the system picker would hand it back.
    private fun pick(scenario: ActivityScenario<MainActivity>, bytes: ByteArray) {
        rule.onNodeWithText("Import a palette").performScrollTo().performClick()
        val uri = Uri.parse("content://picked/palette")
        shadowOf(app.contentResolver).registerInputStream(uri, bytes.inputStream())
        scenario.onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) } }
        rule.waitForIdle()
    }

    @Test fun paletteImportsAsStudyAndFillsPaperbox() {
        val scenario = open("notebook")
        // A gpl file is refused with a toast and leaves the store empty; only the colourpalette
        // format is imported.
        pick(scenario, PaletteFormats.encode("gpl", "Harbour", listOf("Oxblood" to "#6E1F2A")))
        assertEquals("Only a Colour Studio palette (.colourpalette) with 1 to 256 valid colours can be imported.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, StudioStore(app).entries.size)
        pick(scenario, PaletteFormats.encode("colourpalette", "Harbour", listOf("Oxblood" to "#6E1F2A", "Chalk" to "#F2F0EA", "Ink" to "#1B1E26")))
        rule.onNodeWithText("Harbour").assertExists()
        listOf("#6E1F2A", "#F2F0EA", "#1B1E26").forEach { rule.onNodeWithContentDescription(it).assertExists() }
        rule.onNodeWithText("Paperbox").performScrollTo().performClick()
        listOf("Oxblood", "Chalk", "Ink").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onAllNodesWithText("Not yet found").assertCountEquals(39)
    }
}
