/*
 * Produces a single still frame to use as a thumbnail for a video URL, checking an in-memory map,
 * then a JPEG file in the app cache directory, and only then the network. For HLS playlists it
 * downloads the first media segment to a temporary file and reads a frame from it. For other
 * video-like URLs it first lets MediaMetadataRetriever read the remote URL directly, and falls
 * back to downloading the whole file. Every frame source goes through pickFrame, and a new result
 * is written to both caches before it is returned.
 */
package com.telrelia.app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.LruCache
import com.telrelia.app.config.EnvStorage
import com.telrelia.app.data.api.allowUnsafeSslIfDev
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

object VideoThumbnailLoader {

    private val client = allowUnsafeSslIfDev(
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
    ).build()

    /**
     * Keyed by the resolved URL, not the raw one; the least recently used frames are evicted once
     * their bytes pass an eighth of the heap, and the disk copy serves them again.
     */
    private val memoryCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    /**
     * Taken only around the writes at the end of load; LruCache is itself thread-safe.
     */
    private val cacheMutex = Mutex()

    suspend fun load(context: Context, rawUrl: String): Bitmap? = withContext(Dispatchers.IO) {
        val url = resolveMediaUrl(rawUrl)
        if (url.isBlank()) return@withContext null
        memoryCache[url]?.let { return@withContext it }

        // The disk file name comes from the URL's hashCode. A file of 100 bytes or fewer is
        // ignored, and so is one that does not decode, so load falls through to fetching a new
        // frame.
        val diskCache = File(EnvStorage.cacheRoot(context), "vt_${url.hashCode()}.jpg")
        if (diskCache.exists() && diskCache.length() > 100L) {
            decodeFile(diskCache)?.let {
                memoryCache.put(url, it)
                return@withContext it
            }
        }

        // A playlist URL uses its first segment, and a video-like URL is tried directly before
        // downloading to a dl_ file. Any other URL, or a failure on every path, makes load return
        // null and cache nothing.
        val bitmap: Bitmap = when {
            isM3u8Url(url) -> extractFromM3u8(url)
            isVideoLikeUrl(url) -> extractFromVideoUrl(url) ?: extractFromDownloadedFile(downloadTemp(context, url))
            else -> null
        } ?: return@withContext null

        // A failed JPEG write (quality 85) is swallowed, and the bitmap is still kept in memory
        // and returned.
        cacheMutex.withLock {
            memoryCache.put(url, bitmap)
            runCatching {
                diskCache.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out) }
            }
        }
        bitmap
    }

    private fun extractFromVideoUrl(url: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(url, emptyMap())
            pickFrame(retriever)
        } catch (e: Exception) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    // Downloads the first media segment of the playlist and grabs a frame from it.
    private fun extractFromM3u8(m3u8Url: String): Bitmap? {
        val body = httpGet(m3u8Url) ?: return null
        val baseUrl = m3u8Url.substringBeforeLast('/') + "/"
        val segment = body.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() && !it.startsWith("#") && it.contains(Regex("\\.(ts|m4s|mp4)(\\?.*)?$", RegexOption.IGNORE_CASE)) }
            ?: return null

        // Any line starting with http, including https, is used as an absolute URL, and a line
        // starting with a slash is resolved against the playlist URL's host.
        val segmentUrl = when {
            segment.startsWith("http") -> segment
            segment.startsWith("/") -> m3u8Url.toHttpUrlOrNull()?.resolve(segment)?.toString() ?: return null
            else -> baseUrl + segment
        }
        val tmp = File.createTempFile("seg_", ".ts")
        return try {
            downloadToFile(segmentUrl, tmp)
            extractFromLocalFile(tmp.absolutePath)
        } finally {
            // The temporary segment file is deleted whether or not a frame was extracted.
            tmp.delete()
        }
    }

    private fun extractFromDownloadedFile(file: File?): Bitmap? {
        file ?: return null
        return try {
            extractFromLocalFile(file.absolutePath)
        } finally {
            file.delete()
        }
    }

    private fun extractFromLocalFile(path: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            pickFrame(retriever)
        } catch (e: Exception) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    // Tries a few early timestamps, preferring the exact frame over the nearest sync frame.
    private fun pickFrame(retriever: MediaMetadataRetriever): Bitmap? {
        // Times are in microseconds: 0, 0.333 s, 0.666 s, 1 s and 2 s, giving up to ten
        // getFrameAtTime calls.
        val times = longArrayOf(0L, 333_000L, 666_000L, 1_000_000L, 2_000_000L)
        val options = intArrayOf(
            MediaMetadataRetriever.OPTION_CLOSEST,
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
        )
        for (t in times) {
            for (opt in options) {
                val frame = retriever.getFrameAtTime(t, opt)
                if (frame != null) return frame
            }
        }
        return null
    }

    private fun downloadTemp(context: Context, url: String): File? {
        val file = File(EnvStorage.cacheRoot(context), "dl_${url.hashCode()}.bin")
        return if (downloadToFile(url, file)) file else { file.delete(); null }
    }

    private fun downloadToFile(url: String, out: File): Boolean {
        return runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return false
                val body = resp.body ?: return false
                out.outputStream().use { output -> body.byteStream().copyTo(output) }
            }
            // Reached only after the whole body has been copied; any exception becomes false
            // through getOrDefault.
            true
        }.getOrDefault(false)
    }

    /**
     * A non-2xx response, a missing body or any exception gives null.
     */
    private fun httpGet(url: String): String? = runCatching {
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (resp.isSuccessful) resp.body?.string() else null
        }
    }.getOrNull()

    private fun decodeFile(file: File): Bitmap? = runCatching {
        BitmapFactory.decodeFile(file.absolutePath)
    }.getOrNull()
}
