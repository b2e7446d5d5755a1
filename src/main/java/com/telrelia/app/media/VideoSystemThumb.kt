/*
 * Turns a video's system thumbnail into a JPEG file in the "video_covers" cache directory on the
 * IO dispatcher. It returns null when no thumbnail is available or the write fails.
 */
package com.telrelia.app.media

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.telrelia.app.config.EnvStorage
import com.telrelia.app.ui.media.GalleryThumbnailLoader
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Extracts a JPEG file from a video Uri using
 * [com.telrelia.app.ui.media.GalleryThumbnailLoader.loadVideoThumbnail].
 * Caller owns deletion of the returned temp file.
 */
object VideoSystemThumb {

    suspend fun createJpegFile(context: Context, videoUri: Uri): File? = withContext(Dispatchers.IO) {
        val bitmap = GalleryThumbnailLoader.loadVideoThumbnail(context, videoUri)
            ?: return@withContext null
        val dir = EnvStorage.cacheDir(context, "video_covers")
        // Millisecond time plus thread id keeps names distinct when several calls run at once on
        // different IO threads.
        val out = File(dir, "vc_${System.currentTimeMillis()}_${Thread.currentThread().id}.jpg")
        val ok = runCatching {
            FileOutputStream(out).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
            }
            // Success needs a non-empty file; a compress that writes nothing or throws gives
            // false, and the partial file is removed below.
            out.exists() && out.length() > 0L
        }.getOrDefault(false)
        if (ok) {
            out
        } else {
            runCatching { out.delete() }
            null
        }
    }
}
