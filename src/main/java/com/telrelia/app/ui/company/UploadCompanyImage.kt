/*
 * Hands the image at uri to MediaUploadRepository and returns its string result.
 */
package com.telrelia.app.ui.company

import android.content.Context
import android.net.Uri
import com.telrelia.app.media.MediaUploadRepository

internal suspend fun uploadCompanyImage(
    context: Context,
    uri: Uri,
): String = MediaUploadRepository.uploadImageFromUri(context, uri)
