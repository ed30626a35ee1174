package com.lanlalor.colourstudio

import androidx.compose.runtime.Composable

// PLACEHOLDER
@Composable fun SearchPage(c: StudioContent, n: Navigator) { Page { Title("Search") } }
@Composable fun TermPage(c: StudioContent, id: String) { Page { Title(id) } }
@Composable fun PaperPage(c: StudioContent, s: StudioStore, id: Int) { Page { Title("$id") } }
