/*
 * Provides three composable lambdas with receivers for an about screen: a centred header, a
 * credits block and the label of a website button. None calls another; each must be invoked inside
 * a matching Column or Row scope that the caller supplies. The credits block draws one row per
 * entry of studioContacts, with dividers placed between rows.
 */
package com.lanlalor.colourstudio

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The inner Column fills the width and centres its children with 12dp gaps, so the layout does not
 * depend on how the caller aligns things.
 */
internal val aboutHeaderContent: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The null contentDescription makes the icon decorative for screen readers, and clipping
        // gives the 72dp square 18dp rounded corners.
        Image(
            painter = painterResource(R.drawable.studio_icon),
            contentDescription = null,
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(18.dp)),
        )

        // The heading semantics let accessibility services jump straight to the title.
        Text(
            text = "Colour Studio",
            modifier = Modifier.semantics { heading() },
            fontSize = 32.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
            lineHeight = 38.sp,
        )

        // The colour comes from the theme's onSurfaceVariant role, so the tagline follows light
        // and dark schemes.
        Text(
            text = "Learn colour by seeing it misbehave.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * These children go straight into the caller's ColumnScope, so the space between them comes from
 * the caller's arrangement.
 */
internal val aboutCreditsContent: @Composable ColumnScope.() -> Unit = {
    Box(modifier = Modifier.semantics { heading() }) { Eyebrow("Maple Lab") }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Note("Designed and built by")
        Text(
            text = "Jordan Sample",
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 27.sp,
        )
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.background)
    ) {
        // With three contacts, lastIndex is 2, so dividers follow indexes 0 and 1 only. An empty
        // list still leaves an empty clipped column.
        studioContacts.forEachIndexed { index, contact ->
            ContactRow(contact)
            // Dividers only between rows, not after the last one
            if (index < studioContacts.lastIndex) HorizontalDivider()
        }
    }
}

/**
 * The icon has no description, so only the text is announced, and AutoMirrored flips it in
 * right-to-left layouts.
 */
internal val aboutWebsiteButtonContent: @Composable RowScope.() -> Unit = {
    Text("maplelab.example")
    Spacer(Modifier.width(6.dp))
    Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null, modifier = Modifier.size(16.dp))
}
