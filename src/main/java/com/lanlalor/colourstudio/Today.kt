package com.lanlalor.colourstudio

import androidx.compose.runtime.Composable
import java.time.LocalDate

// PLACEHOLDER: replaced by the Today/Learn work.
@Composable fun TodayPage(c: StudioContent, s: StudioStore, n: Navigator) { Page { Title("Today") } }
@Composable fun LearnPage(c: StudioContent, s: StudioStore, n: Navigator) { Page { Title("Learn") } }
object DailyPuzzle {
    class Round(val prompt: String, val samples: List<String>, val grounds: List<String>, val options: List<String>, val answer: Int, val explanation: String)
    fun rounds(date: LocalDate, papers: List<Paper>): List<Round> = emptyList()
    fun number(date: LocalDate): Int = 1
}
