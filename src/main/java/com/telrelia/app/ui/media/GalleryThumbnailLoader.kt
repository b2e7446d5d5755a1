/*
 * Loads video thumbnails off the main thread. load() switches to Dispatchers.IO and skips
 * non-video items, then loadVideoThumbnail tries the system album thumbnail first and falls back
 * to decoding a frame itself. Every provider and decoder call is wrapped, so a failure anywhere
 * yields null instead of an exception.
 */
package com.telrelia.app.ui.media

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 相册视频的缩略图走单独的加载链路：
 *
 * 1. 已登记到相册的视频（[isMediaStoreUri]）：Android 10+ 用 [ContentResolver.loadThumbnail]，
 *    更低版本用 MediaStore 的视频缩略图。
 * 2. 取不到时用 [MediaMetadataRetriever]，依次在多个时间点、多种取帧方式下尝试，
 *    取第一个非空的帧。
 *
 * 任何一步失败都返回 null。
 */
object GalleryThumbnailLoader {

    suspend fun load(context: Context, item: GalleryMediaItem): Bitmap? =
        withContext(Dispatchers.IO) {
            // Images get no bitmap from this loader, and callers receive null for them.
            if (!item.isVideo) return@withContext null
            loadVideoThumbnail(context, item.uri)
        }

    fun loadVideoThumbnail(context: Context, uri: Uri): Bitmap? {
        // Frame extraction runs whenever the album lookup returns null, and that includes every
        // uri outside MediaStore.
        return loadAlbumThumbnail(context, uri)
            ?: extractVideoFrame(context, uri)
    }

    /**
     * 只读系统相册的缩略图（[ContentResolver.loadThumbnail] / MINI_KIND）；
     * 不属于 MediaStore 的 uri 直接返回 null。
     */
    fun loadAlbumThumbnail(context: Context, uri: Uri): Bitmap? {
        if (!isMediaStoreUri(uri)) return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                // Any exception thrown here, for example a missing file or a denied permission,
                // turns into null.
                context.contentResolver.loadThumbnail(uri, Size(512, 512), null)
            }.getOrNull()
        } else {
            // The older API needs the numeric row id, so the uri is first resolved to one. A null
            // id skips the thumbnail call entirely.
            @Suppress("DEPRECATION")
            mediaStoreVideoId(context, uri)
                ?.let { id ->
                    runCatching {
                        MediaStore.Video.Thumbnails.getThumbnail(
                            context.contentResolver,
                            id,
                            MediaStore.Video.Thumbnails.MINI_KIND,
                            null,
                        )
                    }.getOrNull()
                }
        }
    }

    private fun isMediaStoreUri(uri: Uri): Boolean {
        if (!uri.scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true)) return false
        val authority = uri.authority.orEmpty()
        // The match is loose: an authority equal to "media", starting with "media", or containing
        // "providers.media" is accepted.
        return authority == "media" ||
            authority.contains("providers.media") ||
            authority.startsWith("media")
    }

    private fun mediaStoreVideoId(context: Context, uri: Uri): Long? {
        if (uri.scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true)) {
            // This takes the text after the last ':' in the last segment, so both
            // ".../video/media/42" and "video:42" yield 42.
            val segment = uri.lastPathSegment?.substringAfterLast(':')
            segment?.toLongOrNull()?.let { return it }
        }
        // When that segment is not numeric, the uri is queried for its _ID column. A null cursor,
        // an empty cursor or any query error gives null.
        return runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(MediaStore.Video.Media._ID),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID))
                } else {
                    null
                }
            }
        }.getOrNull()
    }

    private fun extractVideoFrame(context: Context, uri: Uri): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            // Sample times are in microseconds: 0, 0.333 s and 1 s.
            val timesUs = listOf(0L, 333_000L, 1_000_000L)
            val modes = listOf(
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                MediaMetadataRetriever.OPTION_CLOSEST,
            )
            // Time is the outer loop, so the attempts run as (0, SYNC), (0, CLOSEST), (333000,
            // SYNC), and so on, and the first non-null frame wins.
            timesUs.firstNotNullOfOrNull { timeUs ->
                modes.firstNotNullOfOrNull { option ->
                    retriever.getFrameAtTime(timeUs, option)
                }
            }
        } catch (e: Exception) {
            null
        } finally {
            // Release runs even when setDataSource throws. Its own errors are ignored so they
            // cannot replace the result being returned.
            runCatching { retriever.release() }
        }
    }
}
