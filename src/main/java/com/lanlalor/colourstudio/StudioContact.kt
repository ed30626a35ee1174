/*
 * Pairs a contact label and address with a Compose vector icon.
 */
package com.lanlalor.colourstudio

import androidx.compose.ui.graphics.vector.ImageVector

internal data class StudioContact(val label: String, val address: String, val icon: ImageVector)
