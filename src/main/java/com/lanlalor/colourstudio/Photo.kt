package com.lanlalor.colourstudio

import androidx.compose.runtime.Composable

// PLACEHOLDER
@Composable fun PhotoPage(c: StudioContent, s: StudioStore) {}
