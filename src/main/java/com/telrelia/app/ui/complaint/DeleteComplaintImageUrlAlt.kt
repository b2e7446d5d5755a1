/*
 * Does the same best-effort deletion of a single uploaded URL, with errors swallowed and nothing
 * returned.
 */
package com.telrelia.app.ui.complaint

import com.telrelia.app.media.MediaUploadRepository

private suspend fun deleteComplaintImageUrlAlt(url: String) {
    runCatching { MediaUploadRepository.deleteUploadedUrls(listOf(url)) }
}
