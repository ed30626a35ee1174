/*
 * Tests the study plates exports (a five-second Story reel, a PNG study card and a PDF notebook
 * sheet) by catching the share chooser and opening the file it names. Device shadows MediaMuxer,
 * and its install registers an AVC encoder with ShadowMediaCodec that keeps three bytes of each
 * frame. The muxer turns those bytes back into a colour and records each sample's time in its
 * companion object. install must run before the page encodes, since it clears those samples and
 * sets whether configuring fails. PdfStandIn replaces PdfDocument's native calls so the sheet
 * export runs.
 */
package com.lanlalor.colourstudio

import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.view.Surface
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The device's H.264 encoder and MP4 writer. The encoder keeps of each I420 frame only its Y, U and
 * V at (220, 600); the muxer decodes them (BT.709 video range) and keeps each sample's time.
 */
@Implements(MediaMuxer::class)
class Device : ShadowMediaMuxer() {
    @RealObject lateinit var muxer: MediaMuxer
    /**
     * Reads the three bytes the encoder wrote at the sample's offset, removes the video-range
     * offsets (16 for Y, 128 for U and V) and applies the BT.709 matrix; c truncates toward zero,
     * then clamps. Y = 16 with U = V = 128 gives black; Y = 235 gives 1.164 × 219 = 254.9, which
     * becomes 254.
     */
    @Implementation fun writeSampleData(track: Int, data: ByteBuffer, info: MediaCodec.BufferInfo) {
        val (y, u, v) = (0..2).map { (data.get(info.offset + it).toInt() and 255) - if (it == 0) 16 else 128 }
        fun c(x: Double) = x.toInt().coerceIn(0, 255)
        samples += info.presentationTimeUs to Color.rgb(c(1.164 * y + 1.793 * v), c(1.164 * y - .213 * u - .533 * v), c(1.164 * y + 2.112 * u))
        // Hands the sample to the real muxer path through @Direct, skipping this shadow, so the
        // output file still gets its three bytes; the reel test checks the length as three per
        // sample.
        reflector(Muxer::class.java, muxer).writeSampleData(track, data, info)
    }
    @Implementation fun stop() { reflector(Muxer::class.java, muxer).stop(); stopped() }
    @ForType(MediaMuxer::class) interface Muxer { @Direct fun writeSampleData(track: Int, data: ByteBuffer, info: MediaCodec.BufferInfo); @Direct fun stop() }

    companion object {
        /**
         * This list is shared by every test in the JVM; install clears it, so install must be
         * called before the page encodes.
         */
        val samples = mutableListOf<Pair<Long, Int>>()
        /**
         * Set only in onConfigured; reading it before a codec is configured throws.
         */
        lateinit var format: MediaFormat
        var stopped = {}
        /** With fail, the encoder refuses the format, as one without portrait 1080p would. */
        fun install(fail: Boolean = false) {
            samples.clear(); stopped = {}
            // The input buffer holds one 1080 × 1920 I420 frame (1080 × 1920 × 3 / 2 = 3,110,400
            // bytes); the output buffer holds the three sampled bytes.
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecConfig(1080 * 1920 * 3 / 2, 3, object : CodecConfig.Codec {
                // Offsets of (220, 600) in the Y, U and V planes of a packed 1080 × 1920 I420 frame.
                override fun process(i: ByteBuffer, o: ByteBuffer) { if (i.hasRemaining()) listOf(648220, 2235710, 2754110).forEach { o.put(i.get(it)) } }
                override fun onConfigured(f: MediaFormat, s: Surface?, c: MediaCrypto?, flags: Int) { require(!fail) { "Unsupported size" }; format = f }
            }))
        }
        /**
         * True when each of red, green and blue is within 8 of the hex's channel; alpha is not
         * compared.
         */
        fun near(hex: String, colour: Int) = listOf(16, 8, 0).all { abs((Color.parseColor(hex) shr it and 255) - (colour shr it and 255)) <= 8 }
    }
}

/** PdfDocument draws through Skia's PDF back end, which Robolectric lacks: pages open, the file is a header. */
@Implements(PdfDocument::class)
class PdfStandIn {
    @Implementation fun nativeCreateDocument() = 1L
    /**
     * The whole exported PDF is this one header line.
     */
    @Implementation fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF-1.4\n".toByteArray())
    companion object { @JvmStatic @Implementation fun nativeStartPage(document: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int) = 1L }
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [Device::class, PdfStandIn::class])
class PlatesTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val reel = "Export a five-second Story reel"
    /**
     * JUnit builds a new instance for each test, so this runs before each one.
     */
    init { forgetFileProviderRoots() }

    private fun open(vararg studies: List<String>) {
        // Studies are stored in argument order, so the last one passed is the newest.
        studies.forEachIndexed { i, hexes -> StudioStore(app).entry("Study $i", hexes, "A note.") }
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("colourstudio://exercise/studyPlates"))).setup()
        rule.waitForIdle()
    }

    /** Taps a button; returns the intent inside the chooser and the shared file under cache/exports. */
    private fun share(label: String): Pair<Intent, File> {
        rule.onNodeWithText(label).performScrollTo().performClick()
        // The chooser may start after the click returns, so this waits up to 30 s for it.
        rule.waitUntil(30_000) { shadowOf(app).peekNextStartedActivity() != null }
        val sent = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The chooser's EXTRA_INTENT is the real share; the last segment of its stream URI names
        // the file in cache/exports.
        return sent to File(app.cacheDir, "exports/" + sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
    }

    @Test fun reelEncodesFiveSecondsOfTheThreeLatestStudies() {
        Device.install()
        // There are four studies, but only the three newest go into the reel, so #111111 is not
        // checked for.
        open(listOf("#111111"), listOf("#887CF1"), listOf("#F9B365"), listOf("#3099A4", "#F9B365", "#887CF1"))
        val (sent, file) = share(reel)
        val times = Device.samples.map { it.first }
        assertEquals(listOf("video/avc", 1080, 1920), Device.format.run { listOf(getString(MediaFormat.KEY_MIME), getInteger(MediaFormat.KEY_WIDTH), getInteger(MediaFormat.KEY_HEIGHT)) })
        assertEquals(5 * Device.format.getInteger(MediaFormat.KEY_FRAME_RATE), times.size)
        assertEquals(times.sorted().distinct(), times) // strictly increasing
        assertEquals(0L, times[0])
        // times[1] is one frame step because times[0] is 0, so the last time plus one step is the
        // reel's length, which must come within 2 µs of five seconds.
        assertEquals(5_000_000.0, (times.last() + times[1]).toDouble(), 2.0)
        // Newest first: the first frame is the newest study's, the last the third newest's.
        assertTrue(Device.near("#3099A4", Device.samples.first().second) && Device.near("#887CF1", Device.samples.last().second))
        assertEquals("video/mp4", sent.type)
        assertEquals(times.size * 3L, file.length())
    }

    @Test fun reelWithoutAnEncoderSaysSo() {
        Device.install(fail = true)
        open(listOf("#3099A4"))
        rule.onNodeWithText(reel).performScrollTo().performClick()
        rule.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("This device has no video encoder for a 1080 × 1920 story reel.", ShadowToast.getTextOfLatestToast())
        // After the failure, the reel button can be pressed again.
        rule.onNodeWithText(reel).assertIsEnabled()
    }

    @Test fun studyCardAndNotebookSheet() {
        open(listOf("#3099A4", "#F9B365", "#887CF1"))
        val (card, png) = share("Study 0")
        val bitmap = BitmapFactory.decodeFile(png.path)
        assertEquals("image/png", card.type)
        // Robolectric's legacy canvas strokes rectangles rather than filling them, so each band is
        // read on its top edge (y = 170) at its centre; three bands share 1,480 px from x = 60.
        listOf("#3099A4", "#F9B365", "#887CF1").forEachIndexed { i, hex -> assertEquals(Color.parseColor(hex), bitmap.getPixel(60 + 1480 * (2 * i + 1) / 6, 170)) }
        val (sheet, pdf) = share("Export a Notebook sheet")
        assertEquals("application/pdf", sheet.type)
        assertEquals("Colour Studio Notebook.pdf", pdf.name)
    }
}
