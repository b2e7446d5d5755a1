/*
 * Builds GifDrawables from Coil sources, preferring the backing file. It also copies the raw bytes
 * into MediaPreviewBytesCache under the disk cache key.
 */
@file:JvmName("GifDrawableDecoderKt")

package com.telrelia.app.media

import coil.decode.ImageSource

import okio.BufferedSource

import pl.droidsonroids.gif.GifDrawable

internal fun loadGifDrawable(source: ImageSource, cacheKey: String?): GifDrawable {
    // The file path still reads the whole file once for the cache.
    val file = source.fileOrNull()?.toFile()
    return if (file != null) {
        cachePreviewBytes(cacheKey, file.readBytes())
        GifDrawable(file)
    } else {
        val bytes = source.source().use { it.readByteArray() }
        cachePreviewBytes(cacheKey, bytes)
        GifDrawable(bytes)
    }
}

private fun cachePreviewBytes(cacheKey: String?, bytes: ByteArray) {
    // A null key becomes empty and padding is trimmed. An empty key or empty data skips caching.
    val key = cacheKey?.trim().orEmpty()
    if (key.isNotEmpty() && bytes.isNotEmpty()) {
        MediaPreviewBytesCache.put(key, bytes)
    }
}

// 通过文件头 "GIF" 判断是否为 GIF，使用 peek 不消耗原始数据
internal fun BufferedSource.isGif(): Boolean {
    peek().use {
        if (!it.request(3)) return false
        val bytes = it.readByteArray(3)
        return bytes.size >= 3 &&
            bytes[0] == 'G'.code.toByte() &&
            bytes[1] == 'I'.code.toByte() &&
            bytes[2] == 'F'.code.toByte()
    }
}
