/*
 * Holds one sorting round: its axis, the correct order, the starting order and a step.
 */
package com.lanlalor.colourstudio

data class SortRound(
    val axis: String,
    val correct: List<String>,
    val start: List<String>,
    val step: Double
)
