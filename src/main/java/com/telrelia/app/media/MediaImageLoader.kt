/*
 * The app's Coil setup. buildMediaImageLoader gives the process-wide ImageLoader: GIFs decode
 * through GifDrawableDecoder, memory and disk caches are bounded (MediaCacheManager measures and
 * clears both), and downloads use the same dev-only TLS relaxation as the API clients.
 * mediaImageRequest builds every media request from a raw URL, keyed on disk by the resolved URL
 * so ImagePreviewActions and the GIF byte cache find the same entry. The decode-size helpers give
 * the square bound a list cover, upload thumbnail or full-screen preview decodes within.
 */
package com.telrelia.app.media

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.ImageRequest
import coil.size.Size
import com.telrelia.app.config.EnvStorage
import com.telrelia.app.data.api.allowUnsafeSslIfDev
import okhttp3.OkHttpClient

private const val IMAGE_DISK_CACHE_BYTES = 256L * 1024L * 1024L

fun buildMediaImageLoader(context: Context): ImageLoader {
    val app = context.applicationContext
    return ImageLoader.Builder(app)
        .components { add(GifDrawableDecoder.Factory()) }
        .memoryCache { MemoryCache.Builder(app).maxSizePercent(0.25).build() }
        .diskCache {
            DiskCache.Builder()
                .directory(EnvStorage.cacheDir(app, "image_cache"))
                .maxSizeBytes(IMAGE_DISK_CACHE_BYTES)
                .build()
        }
        .okHttpClient { allowUnsafeSslIfDev(OkHttpClient.Builder()).build() }
        // Uploaded media never changes under its URL, so it is cached whatever the headers say.
        .respectCacheHeaders(false)
        .build()
}

/**
 * Null when the URL resolves to nothing. Without decodeSize Coil sizes the image to its target.
 */
fun mediaImageRequest(context: Context, url: String?, decodeSize: Size? = null): ImageRequest? {
    val resolved = resolveMediaUrl(url)
    if (resolved.isBlank()) return null
    return ImageRequest.Builder(context)
        .data(resolved)
        .diskCacheKey(resolved)
        .apply { if (decodeSize != null) size(decodeSize) }
        .build()
}

/** 列表封面按给定像素边长的正方形范围解码。 */
fun listCoverDecodeSize(edgePx: Int): Size = squareSize(edgePx)

/** 上传缩略图按格子边长解码。 */
fun uploadPreviewDecodeSize(boxPx: Int): Size = squareSize(boxPx)

/** 全屏预览按屏幕长边解码。 */
fun previewDecodeSize(context: Context): Size {
    val metrics = context.resources.displayMetrics
    return squareSize(maxOf(metrics.widthPixels, metrics.heightPixels))
}

/** 动图（GIF 等）加载完成后开始播放。 */
fun startAnimatedDrawable(drawable: Drawable) {
    (drawable as? Animatable)?.start()
}

private fun squareSize(edgePx: Int): Size {
    val edge = edgePx.coerceAtLeast(1)
    return Size(edge, edge)
}
