/*
 * A Quick Settings tile that, when tapped, opens MainActivity on a deep link to the camera hunt
 * exercise and then collapses the panel.
 */
package com.lanlalor.colourstudio

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.service.quicksettings.TileService

class ColourHuntTile : TileService() {
    override fun onClick() {
        super.onClick()
        val intent = Intent(this, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse("colourstudio://exercise/cameraHunt")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivityAndCollapse(PendingIntent.getActivity(this, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }
}
