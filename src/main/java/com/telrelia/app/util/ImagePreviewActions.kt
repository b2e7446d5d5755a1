/*
 * Shares and saves the image shown in the full-screen preview. The bytes come, in order, from what
 * the caller already loaded, the bytes remembered for the URL (MediaPreviewBytesCache, keyed by the
 * resolved URL), Coil's disk cache, and finally a fresh load through the app's image loader.
 * Sharing writes them to a share_ file in the cache root, which MediaCacheManager counts and clears,
 * and opens the system chooser through the FileProvider. Saving hands them to the album writer the
 * poster uses.
 */
package com.telrelia.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import coil.Coil
import coil.request.SuccessResult
import com.telrelia.app.TelreliaApp
import com.telrelia.app.config.EnvStorage
import com.telrelia.app.media.MediaPreviewBytesCache
import com.telrelia.app.media.mediaImageRequest
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.ui.components.AppToast
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 图片预览页的分享 / 保存：优先复用已加载的字节，其次内存与磁盘缓存，最后重新加载。
 */
object ImagePreviewActions {

    fun rememberBytes(url: String, bytes: ByteArray) {
        MediaPreviewBytesCache.put(resolveMediaUrl(url), bytes)
    }

    /**
     * A GIF gives the raw bytes its decoder kept under the disk cache key, so the animation
     * survives; a bitmap is encoded, as PNG when it has transparency and as JPEG otherwise. Other
     * drawables give null.
     */
    fun readBytesFromDrawable(result: SuccessResult): ByteArray? {
        val key = result.diskCacheKey ?: result.request.diskCacheKey
        key?.let { MediaPreviewBytesCache.get(it) }?.let { return it }
        val bitmap = (result.drawable as? BitmapDrawable)?.bitmap ?: return null
        if (bitmap.isRecycled) return null
        return runCatching {
            ByteArrayOutputStream().use { out ->
                val format = if (bitmap.hasAlpha()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                check(bitmap.compress(format, 95, out))
                out.toByteArray()
            }
        }.getOrNull()
    }

    /** 从内存字节缓存或 Coil 磁盘缓存取原图字节；都没有时返回 null。 */
    suspend fun captureFromCache(url: String): ByteArray? = withContext(Dispatchers.IO) {
        val key = resolveMediaUrl(url)
        if (key.isBlank()) return@withContext null
        MediaPreviewBytesCache.get(key)
            ?: runCatching {
                Coil.imageLoader(TelreliaApp.instance).diskCache?.openSnapshot(key)?.use { snapshot ->
                    snapshot.data.toFile().readBytes()
                }
            }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    suspend fun shareImage(context: Context, target: String, preloaded: ByteArray?) {
        val bytes = loadBytes(context, target, preloaded) ?: run {
            AppToast.show("图片加载失败")
            return
        }
        runCatching {
            val activity = context.findComponentActivity() ?: error("无法启动分享")
            val format = imageFormatOf(bytes)
            val uri = withContext(Dispatchers.IO) {
                val file = File(EnvStorage.cacheRoot(activity), "share_${System.currentTimeMillis()}${format.first}")
                file.writeBytes(bytes)
                FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
            }
            withContext(Dispatchers.Main) {
                ShareCompat.IntentBuilder(activity)
                    .setType(format.second)
                    .setStream(uri)
                    .setChooserTitle("分享图片")
                    .startChooser()
            }
        }.onFailure {
            withContext(Dispatchers.Main) { AppToast.show("分享图片失败") }
        }
    }

    suspend fun saveImage(context: Context, target: String, preloaded: ByteArray?) {
        val bytes = loadBytes(context, target, preloaded) ?: run {
            AppToast.show("图片加载失败")
            return
        }
        ShareHelper.savePosterBytesToAlbum(context, bytes)
    }

    suspend fun saveToAlbum(context: Context, target: String, preloaded: ByteArray?) =
        saveImage(context, target, preloaded)

    private suspend fun loadBytes(context: Context, target: String, preloaded: ByteArray?): ByteArray? {
        preloaded?.takeIf { it.isNotEmpty() }?.let { return it }
        captureFromCache(target)?.let { return it }
        val request = mediaImageRequest(context, target) ?: return null
        val result = Coil.imageLoader(context).execute(request) as? SuccessResult ?: return null
        return withContext(Dispatchers.IO) { readBytesFromDrawable(result) ?: captureFromCache(target) }
    }

    /** Extension and MIME type from the file header; anything unrecognised is sent as JPEG. */
    private fun imageFormatOf(bytes: ByteArray): Pair<String, String> {
        fun ascii(from: Int, len: Int) =
            if (bytes.size >= from + len) String(bytes, from, len, Charsets.US_ASCII) else ""
        return when {
            ascii(0, 3) == "GIF" -> ".gif" to "image/gif"
            bytes.size >= 4 && bytes[0] == 0x89.toByte() && ascii(1, 3) == "PNG" -> ".png" to "image/png"
            ascii(0, 4) == "RIFF" && ascii(8, 4) == "WEBP" -> ".webp" to "image/webp"
            else -> ".jpg" to "image/jpeg"
        }
    }
}
