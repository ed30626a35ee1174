/*
 * Drives the Today screen through the real MainActivity. It checks that the daily puzzle saves and
 * resumes, that generated rounds keep their rules across many dates, that a step completed in
 * Learn shows up on Today, and that an unreadable save is recovered. Rounds come from DailyPuzzle
 * with the same date and papers the screen uses, so each test knows which tile or option is right.
 * Progress is checked both on screen and through a fresh StudioStore reading the saved JSON.
 */
package com.lanlalor.colourstudio

import android.content.Context
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TodayTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Lazy, so papers load only in tests that use them.
     */
    private val papers by lazy { StudioContent(context).papers }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * The back press runs on the UI thread because the dispatcher's callbacks change the
     * composition.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test fun dailyPuzzleSavesItsScoreAndResumesAtTheSavedRound() {
        val date = LocalDate.now()
        val rounds = DailyPuzzle.rounds(date, papers)
        tap("Today's puzzle")
        // Tile descriptions count from 1 while answer is an index from 0, so an answer of 0 taps
        // "Tile 1" and this first round is answered right.
        rule.onNodeWithContentDescription("Tile ${rounds[0].answer + 1}").performClick()
        tap("Next question")
        back()
        rule.onNodeWithText("Continue at question 2 of 3").assertExists()
        tap("Today's puzzle")
        rule.onNodeWithText("Question 2 of 3").assertExists()
        // With two options, 1 - answer picks the other option: an answer of 0 taps index 1. That
        // makes round two wrong and round three right.
        tap(rounds[1].options[1 - rounds[1].answer]); tap("Next question")
        tap(rounds[2].options[rounds[2].answer]); tap("Finish today's puzzle")
        val saved = StudioStore(context).state.getJSONObject("daily-$date")
        // An index of 3 means all three rounds are passed, and correct is 2, from rounds one and
        // three.
        assertEquals(3, saved.getInt("index")); assertEquals(2, saved.getInt("correct"))
        back()
        rule.onNodeWithText("Done · 2 of 3 right").assertExists()
    }

    /**
     * Covers 100 dates five days apart from 1 January 2025, so every weekday and many months are
     * sampled.
     */
    @Test fun roundsFollowTheDateAndEveryAnswerHoldsForItsColours() {
        fun lab(hex: String) = ColourEngine.lab(hex)
        fun delta(a: String, b: String) = ColourEngine.delta(lab(a), lab(b))
        val plates = mutableSetOf<String>()
        (0L until 100).map { LocalDate.of(2025, 1, 1).plusDays(it * 5) }.forEach { day ->
            val rounds = DailyPuzzle.rounds(day, papers)
            // Equal rounds for the same date and papers show the generation is deterministic.
            assertEquals(rounds, DailyPuzzle.rounds(day, papers))
            val (light, plate, odd) = rounds
            // In the light round, the answer sample has a higher L than each other sample.
            light.samples.filterIndexed { i, _ -> i != light.answer }.forEach { assertTrue(lab(it).l < lab(light.samples[light.answer]).l) }
            assertEquals(2, plate.grounds.size)
            plates += plate.options[plate.answer]
            // The plate's right option is "The same paper" exactly when its two samples are equal.
            assertEquals(plate.samples[0] == plate.samples[1], plate.options[plate.answer] == "The same paper")
            val (x, y) = odd.samples.filterIndexed { i, _ -> i != odd.answer }
            // In the odd round, the two other samples are closer to each other than either is to
            // the answer, by ColourEngine.delta.
            assertTrue(odd.samples.all { odd.samples[odd.answer] == it || delta(x, y) < delta(it, odd.samples[odd.answer]) })
            // Tiles are tapped by place, so tile rounds name one option per tile.
            listOf(light, odd).forEach { assertEquals(listOf("Tile 1", "Tile 2", "Tile 3"), it.options); assertEquals(3, it.samples.distinct().size) }
        }
        // Over these dates, both plate answers come up at least once.
        assertEquals(setOf("The same paper", "Two different papers"), plates)
        assertEquals(1, DailyPuzzle.number(LocalDate.of(2025, 1, 1)))
        // Numbering starts at 1 on 1 January 2025, so 1 February, 31 days later, is puzzle 32.
        assertEquals(32, DailyPuzzle.number(LocalDate.of(2025, 2, 1)))
    }

    @Test fun stepCompletedFromLearnIsDoneThereAndItsCardsAreDueOnToday() {
        rule.onNodeWithText("Learn").performClick()
        tap("Your senses adapt")
        tap("Mark this step complete")
        rule.onNodeWithText("Step completed").assertExists()
        back()
        rule.onNodeWithText("Your senses adapt").assert(hasText("Done"))
        rule.onNodeWithText("Today").performClick()
        // Completing the step makes review cards due on Today, and two of them are due at once.
        rule.onNodeWithText("Review cards").assert(hasText("2 due now"))
        rule.onNodeWithText("Next step: Where colour lives").assertExists()
    }

    @Test fun unreadableSaveWarnsAndTheTourIsOfferedOnce() {
        // The file is overwritten with text that is not valid JSON, and the activity is recreated
        // so the store reads it at start.
        File(context.filesDir, "studio-state.json").writeText("{broken")
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("The previous save could not be read. A copy has been kept on this device.").assertExists()
        tap("Take the 90-second tour")
        rule.onNodeWithText("Three bowls of water").assertExists()
        back()
        rule.onNodeWithText("Take the 90-second tour").assertDoesNotExist()
        // Returning from the tour hides the offer, and the welcome flag stays set in the store.
        assertTrue(StudioStore(context).flag("welcome"))
    }
}
