package com.lanlalor.colourstudio

import androidx.compose.runtime.Composable

// PLACEHOLDER
@Composable fun PlayPage(c: StudioContent, s: StudioStore, n: Navigator) { Page { Title("Play") } }
