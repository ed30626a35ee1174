/*
 * Holds source Lab, clipped printable Lab, its hex, and their difference.
 */
package com.lanlalor.colourstudio

data class PrintEstimate(val original: Lab, val printed: Lab, val hex: String, val shift: Double)
