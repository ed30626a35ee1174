package com.lanlalor.colourstudio

import androidx.compose.runtime.Composable

// PLACEHOLDER
internal val studioContacts: List<StudioContact> = emptyList()
@Composable internal fun ContactRow(contact: StudioContact) {}
@Composable fun AboutPage() { Page { aboutHeaderContent(); aboutCreditsContent() } }
