/*
 * Uploads an image from a content URI through the media repository, using the application context.
 */
package com.telrelia.app.ui.publish

import android.content.Context
import android.net.Uri
import com.telrelia.app.media.MediaUploadRepository

internal suspend fun uploadImageOutcome(context: Context, uri: Uri): String {
    return MediaUploadRepository.uploadImageFromUri(context.applicationContext, uri)
}
