/*
 * Calls Projector.hide() when the Compose effect returning it is disposed.
 */
package com.lanlalor.colourstudio

import androidx.compose.runtime.DisposableEffectResult

class ProjectorHideEffect : DisposableEffectResult { override fun dispose() { Projector.hide() } }
