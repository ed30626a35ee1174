/*
 * Hosts the Compose UI and passes it the URI from the launching intent or any later one. Projector
 * is attached on create and detached on destroy. The callback clears the URI once the UI has
 * handled it.
 */
package com.lanlalor.colourstudio

import android.net.Uri
import android.os.Bundle
import android.content.Intent
import android.content.pm.ActivityInfo

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a URI set in onNewIntent makes ColourStudio recompose.
     */
    private var incoming by mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        window.colorMode = ActivityInfo.COLOR_MODE_DEFAULT
        // Stops the system from darkening colours on its own.
        window.decorView.isForceDarkAllowed = false
        Projector.attach(this)
        incoming = intent.data
        setContent { ColourStudio(incoming) { incoming = null } }
    }

    override fun onDestroy() {
        Projector.detach(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        incoming = intent.data
    }
}
