/*
 * Colour-vision types, each paired with a title for display.
 */
package com.lanlalor.colourstudio

enum class Vision(val title: String) {
    none("Standard colour vision"),
    protanopia("Protanopia"),
    deuteranopia("Deuteranopia"),
    tritanopia("Tritanopia"),
}
