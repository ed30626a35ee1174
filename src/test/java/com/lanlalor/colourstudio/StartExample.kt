/*
 * Start harness with no assertions: it launches MainActivity on a fixed 411 by 891 dp xxhdpi
 * screen, optionally with a link from the link system property. It then prints every text in the
 * semantics tree and saves a picture of the root. Native graphics mode makes captureToImage draw
 * real pixels.
 */
package com.lanlalor.colourstudio

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a phone would, with an optional link (-Dlink=colourstudio://daily), prints the
 * texts on the screen and writes target/screen.png. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartExample {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        // Without -Dlink the property is null, so the intent carries no data and the app starts as
        // a plain launch.
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, System.getProperty("link")?.let(Uri::parse))).setup()
        rule.waitForIdle()
        // The matcher accepts every node, and the unmerged tree keeps texts that merging would
        // fold into their parents, so each text prints on its own line.
        rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .forEach { node -> node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) } }
        // The path is relative to the working directory, and outputStream throws if the target
        // folder does not exist. PNG is lossless, so the quality argument of 100 has no effect.
        File("target/screen.png").outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
