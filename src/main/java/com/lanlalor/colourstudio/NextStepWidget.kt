/*
 * A DailyWidget whose only change is overriding nextStep to true.
 */
package com.lanlalor.colourstudio

class NextStepWidget : DailyWidget() {
    override val nextStep = true
}
