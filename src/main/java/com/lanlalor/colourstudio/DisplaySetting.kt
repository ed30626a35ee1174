/*
 * Topics that DisplaySettings maps to ordered settings intent actions.
 */
package com.lanlalor.colourstudio

enum class DisplaySetting { NIGHT_LIGHT, COLOUR_MODE, ACCESSIBILITY, BEDTIME }
