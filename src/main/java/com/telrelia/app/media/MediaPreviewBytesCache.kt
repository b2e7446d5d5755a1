/*
 * Holds downloaded media bytes in a thread-safe map keyed by resolved URL, with no eviction. Blank
 * keys and empty arrays are dropped, and a later put replaces the earlier bytes.
 */
package com.telrelia.app.media

import java.util.concurrent.ConcurrentHashMap

/**
 * 内存字节缓存（按解析后的 URL 键）。
 * 由 [MediaCacheManager] 统计占用并清理。
 */
object MediaPreviewBytesCache {
    private val bytesByUrl = ConcurrentHashMap<String, ByteArray>()

    fun put(resolvedUrl: String, bytes: ByteArray) {
        if (resolvedUrl.isBlank() || bytes.isEmpty()) return
        bytesByUrl[resolvedUrl] = bytes
    }

    fun get(resolvedUrl: String): ByteArray? = bytesByUrl[resolvedUrl]

    fun remove(resolvedUrl: String) {
        bytesByUrl.remove(resolvedUrl)
    }

    fun clear() = bytesByUrl.clear()

    fun estimatedSizeBytes(): Long = bytesByUrl.values.sumOf { it.size.toLong() }
}
