/*
 * Copies each picked uri into an upload snapshot through MediaUploadRepository and returns preview
 * uris for the copies, showing a toast for each uri that fails.
 */
package com.telrelia.app.ui.media

import android.content.Context
import android.net.Uri
import com.telrelia.app.media.MediaUploadRepository
import com.telrelia.app.media.toUploadPreviewUri
import com.telrelia.app.ui.components.AppToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyPickedUris(uris: List<Uri>, context: Context, isVideo: Boolean): ArrayList<Uri> {
    // Sized for every input, but the result is shorter when failures are skipped; input order is
    // kept.
    val copied = ArrayList<Uri>(uris.size)
    for (uri in uris) {
        // Uris that fail to copy are reported on the main thread and skipped.
        val cached = try {
            MediaUploadRepository.snapshotUriForUpload(context, uri, isVideo)
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine stops rather than counting it as one
            // failed uri.
            if (t is CancellationException) throw t
            withContext(Dispatchers.Main) { showCopyError(t, isVideo) }
            continue
        }
        copied.add(cached.toUploadPreviewUri())
    }
    return copied
}

private fun showCopyError(t: Throwable, isVideo: Boolean) {
    val msg =
        t.message?.trim()?.takeIf(String::isNotBlank)
            ?: if (isVideo) "视频读取失败" else "图片读取失败"
    AppToast.show(msg)
}
