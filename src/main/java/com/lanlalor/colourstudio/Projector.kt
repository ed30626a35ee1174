/*
 * Shows a colour plate on an external presentation display, matching whatever plate() last set.
 * attach registers a display listener on the main looper. Each display event and each plate() call
 * runs refresh, which puts a Presentation holding a PlateView on the first presentation display,
 * or removes it when disabled. The host is held weakly, so refresh does nothing before attach or
 * once the host is gone. Setting enabled takes effect only at the next refresh.
 */
package com.lanlalor.colourstudio

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Presentation
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.View
import java.lang.ref.WeakReference
import kotlin.math.min

object Projector {
    @SuppressLint("StaticFieldLeak")
    private var activity = WeakReference<Activity?>(null)
    private var presentation: Presentation? = null
    var enabled: Boolean = false
    @SuppressLint("StaticFieldLeak")
    private var view: PlateView? = null
    private val listener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = refresh()
        // The removed display may be the one in use, so the dialog is dropped before refresh looks
        // for another.
        override fun onDisplayRemoved(displayId: Int) {
            hide()
            refresh()
        }
        override fun onDisplayChanged(displayId: Int) = refresh()
    }
    fun attach(host: Activity) {
        activity = WeakReference(host)
        host.getSystemService(DisplayManager::class.java)
            .registerDisplayListener(listener, Handler(Looper.getMainLooper()))
    }
    fun detach(host: Activity) {
        host.getSystemService(DisplayManager::class.java).unregisterDisplayListener(listener)
        hide()
        activity.clear()
    }
    /**
     * a and b fill the left and right squares, and ga and gb fill their grounds; each must be a
     * string Color.parseColor accepts.
     */
    fun plate(a: String, b: String, ga: String, gb: String) {
        currentColours = listOf(a, b, ga, gb)
        refresh()
        // refresh returns early when a presentation is already on the target display, so an
        // existing view gets the new colours here.
        view?.colours = currentColours
        view?.invalidate()
    }
    private var currentColours = listOf("#727272", "#727272", "#1F1F1F", "#F3F3F3")
    fun hide() {
        // Any exception from dismiss is swallowed so the fields below still clear.
        runCatching { presentation?.dismiss() }
        presentation = null
        view = null
    }
    private fun refresh() {
        val host = activity.get() ?: return
        if (!enabled) { hide(); return }
        val displays = host.getSystemService(DisplayManager::class.java)
            .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        val target = displays.firstOrNull() ?: return
        if (presentation?.display?.displayId == target.displayId) return
        hide()
        // If building or showing the dialog throws, presentation and view stay null and a later
        // refresh retries.
        runCatching {
            val dialog = Presentation(host, target)
            val plate = PlateView(dialog.context).apply { colours = currentColours }
            dialog.setContentView(plate)
            dialog.show()
            presentation = dialog
            view = plate
        }
    }
    private class PlateView(context: Context) : View(context) {
        var colours: List<String> = emptyList()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            if (colours.size != 4) return
            repeat(2) { column ->
                val left = width * column / 2f
                val right = width * (column + 1) / 2f
                paint.color = Color.parseColor(colours[column + 2])
                canvas.drawRect(left, 0f, right, height.toFloat(), paint)
                // Example: 1920x1080 gives min(960, 1080) * 0.28 = 268.8 px per side, with centres
                // at x 480 and 1440.
                val side = min(width / 2f, height.toFloat()) * .28f
                val cx = (left + right) / 2f
                val cy = height / 2f
                paint.color = Color.parseColor(colours[column])
                canvas.drawRect(cx - side / 2f, cy - side / 2f, cx + side / 2f, cy + side / 2f, paint)
            }
        }
    }
}
