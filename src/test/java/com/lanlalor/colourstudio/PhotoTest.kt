/*
 * Tests the photo palette exercise: a picked image yields its colours with their nearest paper,
 * and saving stores them as a palette entry, while an unreadable file or a cancel stores nothing.
 * @Before opens the exercise through its link for each test. pick answers the ACTION_GET_CONTENT
 * request that tapping "Choose a photo" starts, either with a file URI or with a cancel. Images
 * are written as PNG through ImageIO and then decoded by Robolectric.
 */
package com.lanlalor.colourstudio

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class PhotoTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set by open before each test; pick needs it to reach the activity.
     */
    private lateinit var page: ActivityScenario<MainActivity>

    @Before fun open() { page = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse("colourstudio://exercise/photoPalette"), app, MainActivity::class.java)) }

    // Taps "Choose a photo" and answers the system picker with the file, or cancels it.
    private fun pick(file: File?) {
        rule.onNodeWithText("Choose a photo").performScrollTo().performClick()
        page.onActivity {
            val asked = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
            shadowOf(it).receiveResult(asked.intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, file?.let { f -> Intent().setData(Uri.fromFile(f)) })
        }
    }

    @Test fun aPhotoGivesItsPaletteAndSavesIt() {
        // Teal on the left, sand on the right.
        val image = BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 40) for (y in 0 until 40) setRGB(x, y, if (x < 20) 0x15897F else 0xD8C39A) }
        pick(File(app.cacheDir, "photo.png").also { ImageIO.write(image, "png", it) })
        // Each half is 20 × 40 pixels of one exact colour, so the page must report both hexes
        // unchanged.
        rule.onNodeWithText("#15897F · nearest paper Teal").assertExists()
        rule.onNodeWithText("#D8C39A · nearest paper Sand").assertExists()
        rule.onNodeWithText("Save this palette").performScrollTo().performClick()
        val store = StudioStore(app)
        val entry = store.entries.single()
        // The entry lists teal as primary and sand as secondary.
        assertEquals(listOf("palette", "#15897F", "#D8C39A"), listOf(entry.text("kind"), entry.text("primaryHex"), entry.text("secondaryHex")))
        assertEquals(setOf(19, 11), store.found)
    }

    @Test fun anUnreadableFileOrACancelSavesNothing() {
        // As on a device, data that is no image decodes to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        pick(File(app.cacheDir, "notes.png").also { it.writeText("not a picture") })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This picture could not be read"))
        pick(null)
        // The cancel adds no toast: the count stays at the one from the unreadable file.
        assertEquals(1, ShadowToast.shownToastCount())
        rule.onNodeWithText("Save this palette").assertDoesNotExist()
        assertTrue(StudioStore(app).entries.isEmpty())
    }
}
