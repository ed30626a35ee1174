/*
 * Checks the app shell in Robolectric: a plain launch shows five tabs with Today selected, and
 * view links open their route both at start and when they arrive later. Each test builds
 * MainActivity through open, which wraps an optional link in an ACTION_VIEW intent. The compose
 * rule is empty because Robolectric creates the activity, and the rule then finds the content that
 * activity sets.
 */
package com.lanlalor.colourstudio

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * With no link the intent still has ACTION_VIEW but no data. setup runs the activity through
     * create, start and resume, so its content is composed before the rule queries it.
     */
    private fun open(link: String? = null) = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link?.let(Uri::parse))).setup()

    @Test fun startsOnTodayWithFiveTabs() {
        open()
        listOf("Today", "Learn", "Search", "Play", "Notebook").forEach {
            // Matching the Tab role as well as the text stops another node with the same words,
            // such as a heading, from passing the check.
            rule.onNode(hasText(it) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).assertExists()
        }
        rule.onNode(hasText("Today") and SemanticsMatcher.expectValue(SemanticsProperties.Selected, true)).assertExists()
    }

    @Test fun linksOpenTheirRouteOnStartAndLaterAndBackReturnsToTheRoot() {
        // The cohort value is percent-encoded, so the store is expected to hold the decoded
        // "Studio 4" with a space.
        val app = open("colourstudio://play/endless?cohort=Studio%204")
        rule.onNodeWithText("The endless room.").assertExists()
        // A fresh StudioStore shows the link's parameter was saved, not only held by the screen.
        assertEquals("Studio 4", StudioStore(ApplicationProvider.getApplicationContext()).text("cohort"))
        // newIntent hands a second link to the running activity, so this checks that later links
        // also switch the route.
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("colourstudio://daily")))
        rule.onNodeWithText("Today's colour.").assertExists()
        app.get().onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        rule.onNodeWithText("Today's colour.").assertDoesNotExist()
        // After back, a fresh Navigator reads an empty route from the store, which is the root.
        assertEquals("", Navigator(StudioStore(app.get())).route)
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("colourstudio://nowhere")))
        rule.waitForIdle()
        // An unknown host leaves the current screen in place and raises a toast with this text.
        assertEquals("This link is not supported by Colour Studio.", ShadowToast.getTextOfLatestToast())
    }
}
