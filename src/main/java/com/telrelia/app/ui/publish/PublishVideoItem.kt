/*
 * Holds one post video and its cover image, each turned into a display string from the local Uri
 * first, else the resolved remote URL.
 */
package com.telrelia.app.ui.publish

import android.net.Uri
import com.telrelia.app.media.resolveMediaUrl
import java.util.UUID

data class PublishVideoItem(
    val id: String = UUID.randomUUID().toString(),
    val remoteUrl: String = "",
    val localUri: Uri? = null,
    /** 封面图：有 coverLocalUri 时用它预览，否则用 coverRemoteUrl。 */
    val coverRemoteUrl: String = "",
    val coverLocalUri: Uri? = null,
) {
    /**
     * Returns an empty string rather than null when neither source is set.
     */
    fun displayUrl(): String = when {
        localUri != null -> localUri.toString()
        // Falls back to the raw remoteUrl if resolveMediaUrl returns blank.
        remoteUrl.isNotBlank() -> resolveMediaUrl(remoteUrl).ifBlank { remoteUrl }
        else -> ""
    }

    fun coverDisplayUrl(): String = when {
        coverLocalUri != null -> coverLocalUri.toString()
        coverRemoteUrl.isNotBlank() -> resolveMediaUrl(coverRemoteUrl).ifBlank { coverRemoteUrl }
        else -> ""
    }

    /**
     * Looks only at the video, not the cover.
     */
    val isUploading: Boolean
        get() = remoteUrl.isBlank() && localUri != null
}
