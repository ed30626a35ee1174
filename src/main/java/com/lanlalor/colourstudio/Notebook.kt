package com.lanlalor.colourstudio

import androidx.compose.runtime.Composable

// PLACEHOLDER
@Composable fun NotebookPage(c: StudioContent, s: StudioStore, n: Navigator) { Page { Title("Notebook") } }
@Composable fun PaperboxPage(c: StudioContent, s: StudioStore, n: Navigator) { Page { Title("Paperbox") } }
