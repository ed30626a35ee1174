/*
 * Runs as an instrumentation that exercises the app's content, storage, backup, palette export and
 * story video rendering on a device, recording each passed stage as a true flag in a JSON object.
 * onCreate calls start(), which makes the framework call onStart on its own thread. Each check
 * throws on failure, so the first failing stage ends the run and its stack trace is recorded
 * instead. The JSON is written to the target app's cache and returned under "stream" in the finish
 * bundle.
 */
package com.lanlalor.colourstudio

import android.app.Activity
import java.io.File

class NativePortChecks : android.app.Instrumentation() {
    override fun onCreate(arguments: android.os.Bundle?) {
        super.onCreate(arguments)
        start()
    }

    override fun onStart() {
        val result = org.json.JSONObject()
        val status = android.os.Bundle()
        // The nanoTime suffix gives each run its own directory, so a run does not pick up files
        // left by another.
        val out = File(targetContext.cacheDir, "native-checks-${System.nanoTime()}").apply { mkdirs() }
        // Keeps the store's files inside the temporary directory.
        val context = object : android.content.ContextWrapper(targetContext) {
            override fun getFilesDir() = out
        }
        // Stays RESULT_OK unless the catch block runs.
        var code = Activity.RESULT_OK
        try {
            val content = StudioContent(targetContext)
            check(content.terms.size == 54 && content.papers.size == 42)
            result.put("content", true)

            // Built on the wrapped context, so anything it keeps under getFilesDir lands in the
            // temporary directory.
            val store = StudioStore(context)
            store.restore(org.json.JSONObject()
                .put("welcome", true)
                .put("completed", org.json.JSONArray(listOf("hook"))))
            store.entry(
                "Native export check",
                listOf("#3099A4", "#F9B365", "#887CF1"),
                "A temporary study.",
            )
            // A second instance on the same context must read back exactly the one entry just
            // added.
            check(StudioStore(context).entries.size == 1)
            val backup = StudioBackup.export(store)
            val restored = StudioBackup.decode(backup)
            check(restored.array("notebook").getJSONObject(0)
                .text("title") == "Native export check")
            check(restored.array("completed").strings() == listOf("hook"))
            result.put("storageAndBackup", true)

            val palette = listOf(
                "Teal" to "#3099A4",
                "Ochre" to "#F9B365",
            )
            val procreate = PaletteFormats.encode("swatches", "Test", palette)
            // Zip archives start with "PK".
            check(procreate[0].toInt() == 0x50 && procreate[1].toInt() == 0x4b)
            // Only the first zip entry is read, and it must be Swatches.json; the swatch checked
            // is the first one of the first object in that array.
            val swatch = java.util.zip.ZipInputStream(procreate.inputStream()).use { zip ->
                check(zip.nextEntry.name == "Swatches.json")
                org.json.JSONArray(zip.readBytes().decodeToString())
                    .getJSONObject(0).array("swatches").getJSONObject(0)
            }
            // optDouble gives NaN for a missing key, and NaN > 0.0 is false, so a missing
            // saturation also fails.
            check(swatch.optDouble("saturation") > 0.0)
            result.put("procreateExport", true)

            val video = StoryVideo.render(targetContext, store.entries)
            val clip = File(out, "test.mp4").apply { writeBytes(video) }
            val extractor = android.media.MediaExtractor()
            try {
                extractor.setDataSource(clip.absolutePath)
                // Track 0 is taken to be the video track.
                val format = extractor.getTrackFormat(0)
                check(format.getString(android.media.MediaFormat.KEY_MIME) ==
                    android.media.MediaFormat.MIMETYPE_VIDEO_AVC)
                check(format.getInteger(android.media.MediaFormat.KEY_WIDTH) == 1080)
                check(format.getInteger(android.media.MediaFormat.KEY_HEIGHT) == 1920)
                val duration = format.getLong(android.media.MediaFormat.KEY_DURATION)
                // The duration is in microseconds, so 4.9 to 5.1 seconds passes.
                check(duration in 4_900_000..5_100_000)
                result.put("storyVideo", true)
                result.put("videoDurationUs", format.getLong(android.media.MediaFormat.KEY_DURATION))
            } finally {
                extractor.release()
            }

            val metadata = android.media.MediaMetadataRetriever()
            try {
                metadata.setDataSource(clip.absolutePath)
                // The time is in microseconds, 0.5 seconds into the clip.
                val frame = metadata.getFrameAtTime(500_000)
                    ?: error("No decoded video frame")
                // Each channel may differ from #3099A4 by up to 8; red 0x30 is 48, so 40 to 56
                // passes.
                val pixel = frame.getPixel(220, 600)
                val expected = android.graphics.Color.parseColor("#3099A4")
                check(kotlin.math.abs(android.graphics.Color.red(pixel) -
                    android.graphics.Color.red(expected)) <= 8)
                check(kotlin.math.abs(android.graphics.Color.green(pixel) -
                    android.graphics.Color.green(expected)) <= 8)
                check(kotlin.math.abs(android.graphics.Color.blue(pixel) -
                    android.graphics.Color.blue(expected)) <= 8)
                frame.recycle()
                result.put("videoColour", true)
            } finally {
                metadata.release()
            }

            File(targetContext.cacheDir, "native-checks-result.json")
                .writeText(result.toString(2))
            status.putString("stream", result.toString(2))
        } catch (error: Throwable) {
            // Flags put before the failure stay in the object, so the output shows which stages
            // passed.
            result.put("error", error.stackTraceToString())
            File(targetContext.cacheDir, "native-checks-result.json")
                .writeText(result.toString(2))
            status.putString("stream", result.toString(2))
            // RESULT_CANCELED marks the run as failed.
            code = Activity.RESULT_CANCELED
        } finally {
            // Runs on success and on failure, before finish is called.
            out.deleteRecursively()
        }
        // Finishing ends the instrumented process, so it comes after the cleanup.
        finish(code, status)
    }
}
