package com.lanlalor.colourstudio

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.os.IInterface
import android.service.quicksettings.IQSService
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CameraTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun open(link: String?, camera: Boolean = true): ActivityScenario<MainActivity> {
        if (camera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return ActivityScenario.launch(Intent(Intent.ACTION_VIEW, link?.let(Uri::parse), app, MainActivity::class.java))
    }

    private fun preview(v: View): PreviewView? = v as? PreviewView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::preview)

    // An RGBA_8888 frame as CameraX hands it over, given to the analyser the preview carries.
    private fun ActivityScenario<MainActivity>.show(w: Int, h: Int, argb: (Int, Int) -> Int) {
        val bytes = ByteBuffer.allocate(w * h * 4)
        for (y in 0 until h) for (x in 0 until w) argb(x, y).let { bytes.put((it shr 16).toByte()).put((it shr 8).toByte()).put(it.toByte()).put(-1) }
        val plane: ImageProxy.PlaneProxy = object : ImageProxy.PlaneProxy { override fun getRowStride() = w * 4; override fun getPixelStride() = 4; override fun getBuffer() = bytes }
        val frame = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ -> when (m.name) { "getWidth" -> w; "getHeight" -> h; "getPlanes" -> arrayOf(plane); else -> null } } as ImageProxy
        rule.waitForIdle()
        onActivity { (preview(it.window.decorView)!!.tag as ImageAnalysis.Analyzer).analyze(frame) }
    }

    @Test fun huntShowsTheCentreAndItsNearestPaperAndKeepsIt() {
        open("colourstudio://exercise/cameraHunt").show(64, 48) { _, _ -> 0x2C8EC6 }
        rule.onNodeWithText("The camera sees #2C8EC6. The nearest paper is Cerulean (#2E8FC4)", substring = true).assertExists()
        rule.onNodeWithText("Keep this colour").performScrollTo().performClick()
        val store = StudioStore(app)
        assertEquals(setOf(20), store.found)
        assertEquals("Colour hunt · Cerulean", store.entries.single().text("title"))
    }

    @Test fun otherEyesFollowsTheChosenProfile() {
        val page = open("colourstudio://exercise/otherEyes")
        listOf(Vision.none, Vision.protanopia).forEach { vision ->
            rule.onNodeWithText(vision.title).performScrollTo().performClick()
            page.show(32, 32) { _, _ -> 0xE0452A }
            rule.onNodeWithText("${vision.title}: the centre appears as ${ColourEngine.simulate("#E0452A", vision)}.").assertExists()
        }
    }

    @Test fun refusedCameraIsExplained() {
        val page = open("colourstudio://exercise/cameraHunt", camera = false)
        rule.waitForIdle()
        page.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        rule.onNodeWithText("Camera access was refused", substring = true).assertExists()
    }

    @Test fun classroomScanOpensTheDailyPuzzle() {
        // The navigator restores the stored stack, so the app starts on Classroom.
        StudioStore(app).set("paths", JSONObject().put("today", JSONArray().put("classroom")))
        val page = open(null)
        rule.onNodeWithText("Scan a classroom QR code").performScrollTo().performClick()
        val code = QRCodeWriter().encode("colourstudio://daily", BarcodeFormat.QR_CODE, 200, 200)
        page.show(200, 200) { x, y -> if (code[x, y]) 0 else 0xFFFFFF }
        rule.onNodeWithText("Today's colour.").assertExists()
    }

    @Test fun tileOpensTheHunt() {
        // The system's quick-settings service, which sends the tile's intent as a device would.
        val system = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IQSService::class.java)) { _, m, a -> if (m.name == "startActivity") (a[1] as PendingIntent).send(); null } as IInterface
        val bound = Intent().putExtra("service", Binder().apply { attachInterface(system, IQSService.Stub.DESCRIPTOR) }).putExtra("token", Binder())
        Robolectric.buildService(ColourHuntTile::class.java, bound).create().bind().get().onClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(Uri.parse("colourstudio://exercise/cameraHunt"), started.data)
    }
}
