package com.lanlalor.colourstudio

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
class ClassroomTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    init { forgetFileProviderRoots() }
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun open(link: String? = null) { Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link?.let(Uri::parse))).setup() }
    private fun shared() = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun classroomQrReadsBackAsTheChosenLinkWithItsCohortAndTheShareSendsIt() {
        open(); tap("Settings"); tap("Classroom tools")
        rule.onNode(hasSetTextAction()).performTextInput("Room 4")
        tap("Daily")
        val link = "colourstudio://daily?cohort=Room%204"
        val qr = rule.onNodeWithContentDescription("QR code for $link").performScrollTo().captureToImage().asAndroidBitmap()
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        assertEquals(link, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text)
        tap("Share classroom link")
        assertEquals(link, shared().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun pilotExportsAnAnswerPerCardWithTheCohortAndWithdrawingClearsThem() {
        open("colourstudio://pilot?cohort=Room%204")
        tap("I agree to take part")
        tap("Your eyes have adapted to the light"); tap("It adds red light")
        tap("Export my pilot record")
        assertEquals("ColourStudio-pilot.json", shared().getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
        val record = JSONObject(File(app.cacheDir, "exports/ColourStudio-pilot.json").readText())
        assertEquals(StudioStore(app).text("participant"), record.getString("participant"))
        assertEquals("Room 4", record.getString("cohort"))
        val responses = record.getJSONObject("responses")
        assertEquals(listOf("hookAdapt", "realitySurface"), responses.keys().asSequence().sorted().toList())
        assertEquals(listOf(true, false), listOf("hookAdapt", "realitySurface").map { responses.getJSONObject(it).getBoolean("correct") })
        tap("Withdraw and clear my record")
        rule.onNodeWithText("I agree to take part").assertExists()
        StudioStore(app).run { assertFalse(state.has("pilot-results") || state.has("participant") || flag("pilot-consent")); assertEquals("Room 4", text("cohort")) }
    }

    @Test fun noticedNamesTheMostUsedColourOnceSuggestionsAreOn() {
        StudioStore(app).run { listOf("#112233", "#AA3311", "#AA3311").forEach { entry("Study", listOf(it), "") } }
        open(); tap("Settings")
        rule.onAllNodes(isToggleable())[5].performScrollTo().performClick()
        tap("What Colour Studio noticed")
        rule.onNodeWithText("You have returned to #AA3311 2 times. Try a different hue and compare what changes.").assertExists()
    }

    @Test fun aboutListsTheThreeContactsAndEachOpensItsAddress() {
        open("colourstudio://about")
        mapOf("Email" to "mailto:studio@maplelab.example", "Website" to "https://maplelab.example", "Privacy" to "https://maplelab.example/privacy").forEach { (label, address) ->
            tap(label)
            shadowOf(app).nextStartedActivity.run { assertEquals(if (label == "Email") Intent.ACTION_SENDTO else Intent.ACTION_VIEW, action); assertEquals(address, dataString) }
        }
    }
}
