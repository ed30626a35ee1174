package com.lanlalor.colourstudio

import android.appwidget.AppWidgetProvider

// PLACEHOLDER
open class DailyWidget : AppWidgetProvider() { open val nextStep = false }
