package com.lanlalor.colourstudio

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.HapticFeedbackConstants
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ExerciseTest {
    /**
     * The activities are built by Robolectric rather than by this rule, so the rule only finds
     * whatever composition is on screen.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is a getter, so every read makes a new StudioStore on the application context.
     */
    private val store get() = StudioStore(app)
    private lateinit var studio: ActivityController<MainActivity>
    /**
     * JUnit makes one instance per test, so this runs before each test's first activity is built.
     */
    init { forgetFileProviderRoots() }

    private fun open(id: String) {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("colourstudio://exercise/$id"))
        // The first link builds and sets up the activity. Later links reach that same activity
        // through newIntent, so one test can visit several exercises.
        if (::studio.isInitialized) studio.newIntent(link) else studio = Robolectric.buildActivity(MainActivity::class.java, link).setup()
    }
    /**
     * Matches by substring and takes the first match, scrolled into view. It fails if no node
     * contains the text.
     */
    private fun node(text: String) = rule.onAllNodesWithText(text, substring = true).onFirst().performScrollTo()
    private fun tap(text: String) = node(text).performClick()
    /**
     * Only the latest toast is compared, so toasts shown earlier in a test don't affect it.
     */
    private fun toast(text: String) = assertEquals(text, ShadowToast.getTextOfLatestToast())
    // The shared file's name and text, from cache/exports where the chooser's stream points.
    private fun shared(intent: Intent = shadowOf(app).nextStartedActivity) =
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment!!.let { it to File(app.cacheDir, "exports/$it").readText() }

    @Test fun readingRevealsOnlyAfterAPredictionAndTheStepCompletes() {
        open("threeBowls")
        val answer = "The hand from the hot bowl"
        // The reading stays hidden until a prediction has been committed.
        rule.onNodeWithText(answer, substring = true).assertDoesNotExist()
        // A prediction of only spaces must keep the commit button disabled.
        node("Your prediction").performTextInput("  ")
        node("Commit my prediction").assertIsNotEnabled()
        node("Your prediction").performTextInput("Both feel lukewarm")
        tap("Commit my prediction")
        node(answer).assertExists()
        tap("Mark this step complete")
        toast("Learning progress saved")
        node("Step completed").assertExists()
    }

    @Test fun labQuestionsAnswerOnceAndExplain() {
        // Each row is the exercise id, then the answers tapped in order, then the text expected
        // afterwards. For example, "attributes" taps Value, then Grey 1, and expects the L* 78
        // line.
        listOf("whatIsColour|Blue|A red surface reflects", "models|Blue|Yellow is about L* 97", "screenToPrint|Likely close|Screen → press estimate",
            "meaning|Yellow|Safety-sign standards", "attributes|Value|Grey 1|This paper is around L* 78", "colourMemory|I have looked carefully|Magenta|The sample was Crimson.").forEach { row ->
            val parts = row.split("|")
            open(parts[0]); parts.subList(1, parts.size - 1).forEach(::tap)
            node(parts.last()).assertExists()
            // This is the last tapped answer. It must now be disabled, so each question takes a
            // single answer.
            node(parts[parts.size - 2]).assertIsNotEnabled()
        }
        open("harmony"); tap("Triadic"); node("Crimson: Crimson, Lemon, Cerulean.").assertExists()
        open("afterimage"); tap("Skip"); node("A neutral field may briefly look cyan-green").assertExists()
    }

    @Test fun designSavesUnlockAtTheirThresholdAndRecordThePapers() {
        fun pick(paper: String) = rule.onNodeWithContentDescription(paper).performScrollTo().performClick()
        open("buttonBrief")
        node("Save AAA study").assertIsNotEnabled()
        pick("Ink"); tap("Save AAA study")
        toast("Study saved")
        val entry = store.entries.first()
        assertEquals(listOf("A button everyone can read", "designBrief", "#1B1E26", "#BAC96C"), listOf("title", "kind", "primaryHex", "secondaryHex").map { entry.text(it) })
        // Exactly these two numbers are recorded in found; nothing else is added by the save.
        assertEquals(setOf(36, 27), store.found)
        open("dataBrief")
        // The data brief starts above its threshold. Changing Series B to Violet must lock the
        // save again.
        node("Save this comparison").assertIsEnabled()
        tap("Series B"); pick("Violet")
        node("Save this comparison").assertIsNotEnabled()
    }

    @Test fun interactionStudyIsAppendedToTheFieldStudies() {
        // An earlier collection line and an inventory are seeded first, so the study must be
        // appended rather than replace them.
        store.saveCollection(listOf("Ink"), listOf("Earlier|Not yet"))
        open("stickyNote")
        listOf("A clear shift", "Commit and compare", "Remove the grounds", "I saw it", "Save this study").forEach(::tap)
        toast("Saved to Field Studios")
        // A successful save gives the CONFIRM haptic on the activity's window.
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(studio.get().window.decorView).lastHapticFeedbackPerformed())
        // Destructuring takes the first two lines and throws if the collection has fewer.
        val (earlier, line) = store.text("collection").split("\n")
        assertEquals("Earlier|Not yet", earlier)
        assertTrue(line, line.startsWith("One note, two desks|I saw it|The samples are physically identical (#BAC96C).") && "|A: Ink | B: Snow|" in line)
        // Saving the study leaves the inventory as it was seeded.
        assertEquals("Ink", store.text("inventory"))
    }

    @Test fun stylistBriefResetsTheRolesAndThePaletteSavesAndSharesEachFormat() {
        open("stylist")
        tap("Night market"); tap("Save this palette")
        toast("Palette saved")
        val entry = store.entries.first()
        assertEquals(listOf("Night market", "palette", "#1E2A55", "#C8412E", "#F2B01C"), listOf("title", "kind", "primaryHex", "secondaryHex", "accentHex").map { entry.text(it) })
        assertEquals(setOf(33, 26, 15, 41), store.found)
        // Each format starts its own chooser. The six launches queue up and are drained below.
        listOf("Colour Studio palette", "Procreate swatches", "Adobe swatch exchange", "GIMP and Inkscape", "CSS custom properties", "Hex list").forEach(::tap)
        // The sequence ends at the first null. Keying by file name means two shares with one name
        // would collapse and fail the key check.
        val files = generateSequence { shadowOf(app).nextStartedActivity }.map { shared(it) }.toMap()
        assertEquals(listOf("colourpalette", "swatches", "ase", "gpl", "css", "txt").map { "Night market.$it" }.toSet(), files.keys)
        // The hex list carries a fourth colour, Snow, beyond the three role hexes stored on the
        // entry.
        assertEquals("Night market, from Colour Studio (sRGB)\n#1E2A55  Navy\n#C8412E  Paprika\n#F2B01C  Amber\n#FAFAF8  Snow\n", files["Night market.txt"])
    }

    @Test fun productionSavesOnlyACompleteSpecificationAndSharesItAsText() {
        open("productionBrief")
        node("Agreed physical reference").performTextInput("Signed drawdown")
        node("Production decision").performTextInput("Print on uncoated stock")
        val checks = rule.onAllNodes(isToggleable()) // the coating switch, then the two checks
        // With only the first check ticked, the specification is incomplete.
        checks[1].performScrollTo().performClick()
        node("Save issued specification").assertIsNotEnabled()
        checks[2].performScrollTo().performClick()
        node("Save issued specification").assertIsEnabled()
        // A tolerance of 0 must disable the save. The replacement overwrites the whole field.
        node("Maximum ΔE00 tolerance").performTextReplacement("0")
        node("Save issued specification").assertIsNotEnabled()
        node("Maximum ΔE00 tolerance").performTextReplacement("1.5")
        tap("Save issued specification")
        toast("Specification saved")
        val entry = store.entries.first()
        assertEquals("specification", entry.text("kind"))
        tap("Save as text")
        // The file is named after the title and holds exactly the stored note.
        assertEquals("From feed to menu.txt" to entry.text("note"), shared())
        assertTrue(entry.text("note").startsWith("From feed to menu\nPaprika #C8412E\n") && "Tolerance: ΔE00 1.5" in entry.text("note"))
    }
}
