/*
 * Holds a Lab colour; hue is the a,b angle wrapped into 0 to 360 degrees.
 */
package com.lanlalor.colourstudio

data class Lab(val l: Double, val a: Double, val b: Double) { val chroma: Double get() = Math.hypot(a, b); val hue: Double get() = (Math.atan2(b, a) * 180 / Math.PI + 360) % 360 }
