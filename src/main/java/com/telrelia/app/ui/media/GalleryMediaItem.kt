/*
 * One gallery entry. durationMs and dateAdded default to 0 when they are not given.
 */
package com.telrelia.app.ui.media

import android.net.Uri

data class GalleryMediaItem(
    val id: Long,
    val uri: Uri,
    val isVideo: Boolean,
    val durationMs: Long = 0L,
    val dateAdded: Long = 0L,
)
