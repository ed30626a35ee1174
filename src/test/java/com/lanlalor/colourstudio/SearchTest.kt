package com.lanlalor.colourstudio

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SearchTest {
    @get:Rule val rule = createEmptyComposeRule()
    private fun open(link: String) = ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("colourstudio://$link")))

    @Test fun americanQueryFindsBritishTermFirstAndOpensIt() {
        open("search")
        rule.onNodeWithText("Terms and papers").performTextInput("color")
        // Cards are the clickable rows inside the page; the first is the text field.
        val rows = rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction()))
        rows[1].assert(hasText("Colour centre"))
        rows[1].performClick()
        rule.onNodeWithText("Colour centre").assertExists()
        // The term page replaces the search page, so the search field is gone.
        rule.onNodeWithText("Terms and papers").assertDoesNotExist()
    }

    @Test fun paperOpensFromResults() {
        open("dictionary")
        rule.onNodeWithText("Terms and papers").performTextInput("slate gray")
        // The query "slate gray" lists the paper spelled Slate grey; on a fresh store its page
        // reads "Not yet found."
        rule.onNodeWithText("Slate grey").performClick()
        rule.onNodeWithText("Not yet found.").assertExists()
    }

    @Test fun paperLinksStopAtTheLastPaper() {
        open("paper/41")
        rule.onNodeWithText("#FAFAF8").assertExists()
        open("paper/42")
        rule.waitForIdle()
        assertEquals("This link is not supported by Colour Studio.", ShadowToast.getTextOfLatestToast())
    }
}
