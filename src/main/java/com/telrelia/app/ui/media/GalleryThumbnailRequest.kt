/*
 * Binds a context and an item so that load() can fetch the thumbnail through
 * GalleryThumbnailLoader.
 */
package com.telrelia.app.ui.media

import android.content.Context
import android.graphics.Bitmap

private class GalleryThumbnailRequest(
    private val context: Context,
    private val item: GalleryMediaItem,
) {
    suspend fun load(): Bitmap? = GalleryThumbnailLoader.load(context, item)
}
