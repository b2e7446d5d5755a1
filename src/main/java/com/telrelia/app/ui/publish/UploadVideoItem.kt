/*
 * Uploads one form video and its cover, then writes both resulting URLs into that item in the form
 * state.
 */
package com.telrelia.app.ui.publish

import android.content.Context
import com.telrelia.app.media.MediaUploadRepository
import kotlinx.coroutines.flow.update

internal suspend fun uploadVideoItem(v: PublishVideoItem, context: Context, model: PublishFormViewModel) {
    // An item without a local URI is skipped.
    val u = v.localUri ?: return
    val r = MediaUploadRepository.uploadVideoWithCoverFromUri(context, u)
    val videoUrl = r.url
    var cover = ""
    val cu = v.coverLocalUri
    if (cu != null) {
        // If the cover upload fails, the error becomes a blank string, so the cover produced with
        // the video upload is used instead.
        cover = runCatching { MediaUploadRepository.uploadImageFromUri(context, cu) }.getOrElse { "" }
    }
    if (cover.isBlank()) {
        cover = r.coverUrl
    }
    // Only touch the state while the video is still part of the form
    model._state.update { state ->
        if (state.videos.any { it.id == v.id }) {
            state.copy(videos = state.videos.map { item ->
                if (item.id == v.id) item.copy(remoteUrl = videoUrl, coverRemoteUrl = cover) else item
            })
        } else {
            state
        }
    }
}
