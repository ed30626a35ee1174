package com.lanlalor.colourstudio

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

private const val website = "https://maplelab.example"

internal val studioContacts = listOf(
    StudioContact("Email", "mailto:studio@maplelab.example", Icons.Outlined.Email),
    StudioContact("Website", website, Icons.Outlined.Language),
    StudioContact("Privacy", "$website/privacy", Icons.Outlined.Lock),
)

// Mail addresses open a message to them; the rest open in a browser.
private fun open(context: Context, address: String) = context.startActivity(Intent(if (address.startsWith("mailto:")) Intent.ACTION_SENDTO else Intent.ACTION_VIEW, Uri.parse(address)))

@Composable
internal fun ContactRow(contact: StudioContact) {
    val context = LocalContext.current
    Row(Modifier.fillMaxWidth().clickable { open(context, contact.address) }.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(contact.icon, null)
        Column { Text(contact.label); Note(contact.address.removePrefix("mailto:")) }
    }
}

@Composable
fun AboutPage() {
    val context = LocalContext.current
    Page {
        aboutHeaderContent()
        aboutCreditsContent()
        OutlinedButton({ open(context, website) }, Modifier.fillMaxWidth(), content = aboutWebsiteButtonContent)
        Note("Version ${BuildConfig.VERSION_NAME}")
    }
}
