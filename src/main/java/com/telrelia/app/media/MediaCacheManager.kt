/*
 * Sums and clears five local media stores on the IO dispatcher: the in-memory preview byte map,
 * share_ temp files in the cache root, Coil's disk and memory caches, and the video playback
 * cache. calculateSizeBytes and clear touch the same stores, so a store added to one must be added
 * to the other. formatSize turns the total into a label.
 */
package com.telrelia.app.media

import android.content.Context
import coil.Coil
import com.telrelia.app.config.EnvStorage
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 媒体本地缓存：含预览内存缓存、Coil 磁盘/内存缓存、视频播放缓存，以及分享中转临时文件。
 * 可统计大小并清理。
 */
object MediaCacheManager {

    suspend fun calculateSizeBytes(context: Context): Long = withContext(Dispatchers.IO) {
        var total = 0L
        total += MediaPreviewBytesCache.estimatedSizeBytes()
        total += shareTempSizeBytes(EnvStorage.cacheRoot(context))
        // A loader built without a disk or memory cache adds 0 instead of failing.
        total += Coil.imageLoader(context).diskCache?.size ?: 0L
        total += Coil.imageLoader(context).memoryCache?.size?.toLong() ?: 0L
        total += VideoPlaybackCache.sizeBytes(context)
        total
    }

    suspend fun clear(context: Context) {
        withContext(Dispatchers.IO) {
            MediaPreviewBytesCache.clear()
            clearShareTempFiles(EnvStorage.cacheRoot(context))
            Coil.imageLoader(context).memoryCache?.clear()
            Coil.imageLoader(context).diskCache?.clear()
            VideoPlaybackCache.clear(context)
        }
    }

    fun formatSize(bytes: Long): String {
        if (bytes <= 0L) return "0 B"
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB")
        var value = bytes.toDouble()
        var index = -1
        // Divides until the value is below 1024 or GB is reached, so 1536 gives 1.5 KB and 5 TB
        // stays as 5120.0 GB.
        while (value >= 1024.0 && index < units.lastIndex) {
            value /= 1024.0
            index++
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[index])
    }

    private fun shareTempSizeBytes(cacheDir: File): Long =
        cacheDir.listFiles()
            ?.asSequence()
            ?.filter { it.isFile && it.name.startsWith("share_") }
            ?.sumOf { it.length() }
            ?: 0L

    private fun clearShareTempFiles(cacheDir: File) {
        cacheDir.listFiles()
            ?.asSequence()
            ?.filter { it.isFile && it.name.startsWith("share_") }
            ?.forEach { it.delete() }
    }
}
