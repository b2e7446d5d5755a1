/*
 * Hands encoded poster bytes to ShareHelper so they are saved to the device album.
 */
package com.telrelia.app.ui.components

import androidx.activity.ComponentActivity
import com.telrelia.app.util.ShareHelper

private suspend fun savePosterToAlbum(activity: ComponentActivity, bytes: ByteArray) {
    ShareHelper.savePosterBytesToAlbum(activity, bytes)
}
