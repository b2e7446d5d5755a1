/*
 * Deletes one uploaded complaint image URL and silently discards any failure.
 */
package com.telrelia.app.ui.complaint

import com.telrelia.app.media.MediaUploadRepository

private suspend fun deleteComplaintImageUrl(url: String) {
    runCatching { MediaUploadRepository.deleteUploadedUrls(listOf(url)) }
}
