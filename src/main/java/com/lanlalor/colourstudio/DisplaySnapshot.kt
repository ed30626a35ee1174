package com.lanlalor.colourstudio

/** Immutable self-reported display state. */
data class DisplaySnapshot(
    val inversion: ReportedSwitch = ReportedSwitch.UNKNOWN,
)
