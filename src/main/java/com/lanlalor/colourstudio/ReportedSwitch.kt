/*
 * Maps a setting of "1" to ON, "0" to OFF, and anything else, including null, to UNKNOWN.
 */
package com.lanlalor.colourstudio

enum class ReportedSwitch {
    ON, OFF, UNKNOWN;

    companion object {
        fun fromSetting(value: String?) = when (value) { "1" -> ON; "0" -> OFF; else -> UNKNOWN }
    }
}
