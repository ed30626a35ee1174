package com.lanlalor.colourstudio

enum class ReportedSwitch {
    @Suppress("unused") ON, @Suppress("unused") OFF, UNKNOWN;

    companion object {
        @Suppress("unused")
        fun fromSetting(value: String?) = when (value) { "1" -> ON; "0" -> OFF; else -> UNKNOWN }
    }
}
