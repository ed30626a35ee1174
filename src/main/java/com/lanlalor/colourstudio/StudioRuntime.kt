/*
 * Process-wide mutable toggles: haptics starts on, name display off.
 */
package com.lanlalor.colourstudio

object StudioRuntime {
    var haptics: Boolean = true
    var showNames: Boolean = false
}
