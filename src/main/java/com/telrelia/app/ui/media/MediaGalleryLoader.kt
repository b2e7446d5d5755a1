/*
 * Loads recent images and videos from the device's MediaStore on the IO dispatcher and returns
 * them as GalleryMediaItem lists, newest first. The public suspend loaders call queryImages or
 * queryVideos. Those walk a list of collection URIs and pass each one to queryCollection with a
 * shared seen-id set and a shared output list, so an item listed under several volumes is kept
 * once and the limit counts across all volumes. queryCollection tries looser queries in turn
 * through tryQuery, which turns any failure into null.
 */
package com.telrelia.app.ui.media

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从 [MediaStore] 读取本机图片 / 视频列表。
 *
 * 依次查询 [MediaStore.Images.Media.EXTERNAL_CONTENT_URI]、`external`、`external_primary`，
 * 并先后尝试带 `is_pending` 与无筛选的查询。
 */
object MediaGalleryLoader {

    /** 异步加载最近图片（内部在 [Dispatchers.IO] 执行）。 */
    suspend fun loadImages(context: Context, limit: Int = 500): List<GalleryMediaItem> = withContext(Dispatchers.IO) {
        queryImages(context.applicationContext, limit)
    }

    /** 异步加载最近视频（内部在 [Dispatchers.IO] 执行）。 */
    suspend fun loadVideos(context: Context, limit: Int = 500): List<GalleryMediaItem> = withContext(Dispatchers.IO) {
        queryVideos(context.applicationContext, limit)
    }

    /** 异步加载最近全部媒体（图片 + 视频，按日期综合排序）。 */
    suspend fun loadAll(context: Context, limit: Int = 500): List<GalleryMediaItem> = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        // Each kind is queried with the full limit, so up to twice the limit is merged before the
        // final take. For example, limit 500 with 400 images and 300 videos keeps the 500 newest
        // of 700.
        val imgs = queryImages(app, limit)
        val vids = queryVideos(app, limit)
        (imgs + vids).sortedByDescending { it.dateAdded }.take(limit)
    }

    /**
     * On Android Q and above the "external" and "external_primary" volume URIs are added too.
     * distinct() drops repeated URIs, so the same collection is never queried twice.
     */
    private fun imageCollections(): List<Uri> = buildList {
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            add(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL))
            add(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY))
        }
    }.distinct()

    /**
     * Same volume list as imageCollections, built from the video tables.
     */
    private fun videoCollections(): List<Uri> = buildList {
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            add(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL))
            add(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY))
        }
    }.distinct()

    /**
     * Stops visiting further collections once the limit is reached. The final sort is needed
     * because each collection is appended in its own date order, not in one global order.
     */
    internal fun queryImages(context: Context, limit: Int): List<GalleryMediaItem> {
        val seen = HashSet<Long>()
        val out = ArrayList<GalleryMediaItem>()
        for (collection in imageCollections()) {
            if (out.size >= limit) break
            queryCollection(context, collection, isVideo = false, limit = limit, seen, out)
        }
        return out.sortedByDescending { it.dateAdded }.take(limit)
    }

    /**
     * Mirrors queryImages with isVideo = true, so the items carry durations.
     */
    internal fun queryVideos(context: Context, limit: Int): List<GalleryMediaItem> {
        val seen = HashSet<Long>()
        val out = ArrayList<GalleryMediaItem>()
        for (collection in videoCollections()) {
            if (out.size >= limit) break
            queryCollection(context, collection, isVideo = true, limit = limit, seen, out)
        }
        return out.sortedByDescending { it.dateAdded }.take(limit)
    }

    /**
     * On Q and above, pending rows are excluded first, and only a null result triggers an
     * unfiltered retry. Below Q there is only the unfiltered query. If every attempt fails,
     * nothing is added.
     */
    private fun queryCollection(
        context: Context,
        collection: Uri,
        isVideo: Boolean,
        limit: Int,
        seen: MutableSet<Long>,
        out: MutableList<GalleryMediaItem>,
    ) {
        val sort = "${MediaStore.MediaColumns.DATE_ADDED} DESC"
        var cursor: Cursor? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cursor =
                tryQuery(
                    context,
                    collection,
                    sortOrder = sort,
                    selection = "${MediaStore.MediaColumns.IS_PENDING}=0",
                    baseColumns(isVideo),
                ) ?: tryQuery(
                    context,
                    collection,
                    sortOrder = sort,
                    selection = null,
                    baseColumns(isVideo),
                )
        } else {
            cursor = tryQuery(context, collection, sortOrder = sort, selection = null, baseColumns(isVideo))
        }
        // Last attempt for videos, without the DURATION column; durCol is then -1 and every
        // duration becomes 0.
        if (cursor == null && isVideo) {
            cursor = tryQuery(context, collection, sortOrder = sort, selection = null, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_ADDED))
        }
        cursor?.use { c ->
            val idCol = c.getColumnIndex(MediaStore.MediaColumns._ID)
            val dateCol = c.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
            val durCol =
                if (isVideo) {
                    c.getColumnIndex(MediaStore.Video.Media.DURATION)
                } else {
                    -1
                }
            // A cursor without an id or date column adds nothing, and the loader moves on to the
            // next collection.
            if (idCol < 0 || dateCol < 0) return@use
            // out is shared across collections, so the limit also ends the scan part-way through a
            // later collection.
            while (c.moveToNext() && out.size < limit) {
                val id = c.getLong(idCol)
                // add returns false for an id already taken from an earlier collection, which
                // skips duplicates across volumes.
                if (!seen.add(id)) continue
                val dateAdded = c.getLong(dateCol)
                // Negative stored durations are clamped to 0.
                val durationMs = if (durCol >= 0) c.getLong(durCol).coerceAtLeast(0L) else 0L
                // The URI is built from the collection being read, so it points into the first
                // volume where the id appeared.
                val uri = ContentUris.withAppendedId(collection, id)
                out.add(GalleryMediaItem(id, uri, isVideo, durationMs, dateAdded))
            }
        }
    }

    private fun baseColumns(isVideo: Boolean): Array<String> =
        if (isVideo) {
            arrayOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.Video.Media.DURATION,
            )
        } else {
            arrayOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATE_ADDED,
            )
        }

    /**
     * runCatching turns any exception from the query into null. A null returned by query also
     * yields null, and callers treat both as a failed attempt.
     */
    private fun tryQuery(
        context: Context,
        uri: Uri,
        sortOrder: String,
        selection: String?,
        projection: Array<String>,
    ): Cursor? = runCatching {
        context.contentResolver.query(uri, projection, selection, null, sortOrder)
    }.getOrNull()
}
