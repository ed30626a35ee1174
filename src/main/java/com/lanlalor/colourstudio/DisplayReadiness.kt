package com.lanlalor.colourstudio

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Composition-scoped display snapshot for the post-session reset notice. */
class DisplayReadiness(private val context: Context) {
    var snapshot by mutableStateOf(readDisplaySnapshot(context))
        private set
    var reviewed by mutableStateOf(false)
        private set
    var dismissed by mutableStateOf(false)
        private set

    /**
     * The notice hides once either reviewed or dismissed is set.
     */
    val showNotice: Boolean get() = !reviewed && !dismissed

    fun refresh() {
        val fresh = readDisplaySnapshot(context)
        // A newly active display control renews a dismissal; merely reopening the
        // screen leaves an existing dismissal alone.
        if (fresh.inversion == ReportedSwitch.ON && snapshot.inversion != ReportedSwitch.ON) {
            reviewed = false
            dismissed = false
        }
        snapshot = fresh
    }

    fun review() {
        // Refreshing first means a control turned on during review is folded in before the review
        // is marked done.
        refresh()
        reviewed = true
    }

    fun dismiss() {
        dismissed = true
    }
}
