/*
 * Temporarily sets a window's screen brightness, clamped, and later puts back the earlier value.
 */
package com.lanlalor.colourstudio

import android.view.Window

internal class WindowBrightnessLease(
    private val window: Window,
    private val brightness: Float,
) {
    /**
     * Read at construction, so create the lease before apply.
     */
    private val previous = window.attributes.screenBrightness

    fun apply() {
        val params = window.attributes
        // Clamped into 0.2–0.8, so 1.0 becomes 0.8.
        params.screenBrightness = brightness.coerceIn(0.2f, 0.8f)
        // Reassigning the attributes makes the window apply the change.
        window.attributes = params
    }

    fun restore() {
        val params = window.attributes
        params.screenBrightness = previous
        window.attributes = params
    }
}
