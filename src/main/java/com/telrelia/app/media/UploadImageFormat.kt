/*
 * Works out an upload image's extension and MIME type, and a file name for it, from a content or
 * file Uri. Detection tries the file's first bytes, then the display name's extension, then the
 * resolver's MIME type, and falls back to JPEG. Every step reads the Uri through the
 * ContentResolver.
 */
package com.telrelia.app.media

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/** 上传文件的扩展名（带点）与 MIME 类型。 */
data class UploadImageFormat(
    val ext: String,
    val mime: String,
)

fun isGifUri(context: Context, uri: Uri): Boolean {
    // Uses the full detection chain, so a file named .png whose header reads GIF still counts as a
    // GIF.
    return detectUploadImageFormat(context, uri).mime == "image/gif"
}

/** 优先按文件头识别格式，其次按文件名扩展名，再按 MIME 类型 */
fun detectUploadImageFormat(context: Context, uri: Uri): UploadImageFormat {
    sniffImageFormat(context, uri)?.let { return it }

    // Takes the text after the last dot, so "IMG.JPEG" gives "jpeg" and maps to .jpg. A name with
    // no dot gives "", which is skipped.
    queryDisplayName(context, uri)?.substringAfterLast('.', "")?.lowercase()?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.let { ext -> formatFromExtension(ext)?.let { return it } }

    // A null type becomes "", which formatFromMime maps to null.
    val mime = context.contentResolver.getType(uri)?.lowercase()?.trim().orEmpty()
    formatFromMime(mime)?.let { return it }

    return UploadImageFormat(ext = ".jpg", mime = "image/jpeg")
}

fun resolveUploadFileName(context: Context, uri: Uri, format: UploadImageFormat): String {
    val ext = format.ext.removePrefix(".")
    val displayName = queryDisplayName(context, uri)?.trim().orEmpty()
    if (displayName.isNotBlank()) {
        // 仅当点号不在首位时去掉原扩展名
        val dotIndex = displayName.lastIndexOf('.')
        // For example, "photo.heic" with a JPEG format becomes "photo.jpg". ".nomedia" has its dot
        // at index 0, so it keeps the whole name and becomes ".nomedia.jpg".
        val withoutExt = if (dotIndex > 0) displayName.substring(0, dotIndex) else displayName
        return withoutExt.ifBlank { "upload" } + ".$ext"
    }
    // With no display name, the millisecond timestamp keeps generated names apart.
    return "upload_${System.currentTimeMillis()}.$ext"
}

private fun formatFromMime(mime: String): UploadImageFormat? = when (mime) {
    "image/gif" -> UploadImageFormat(".gif", "image/gif")
    "image/png" -> UploadImageFormat(".png", "image/png")
    "image/webp" -> UploadImageFormat(".webp", "image/webp")
    "image/jpeg", "image/jpg" -> UploadImageFormat(".jpg", "image/jpeg")
    else -> null
}

private fun formatFromExtension(ext: String?): UploadImageFormat? = when (ext) {
    "gif" -> UploadImageFormat(".gif", "image/gif")
    "png" -> UploadImageFormat(".png", "image/png")
    "webp" -> UploadImageFormat(".webp", "image/webp")
    "jpg", "jpeg" -> UploadImageFormat(".jpg", "image/jpeg")
    else -> null
}

private fun sniffImageFormat(context: Context, uri: Uri): UploadImageFormat? {
    // Returns null when the stream cannot be opened. One read may fill fewer than 12 bytes, or
    // return -1, so every branch checks len before it reads buf.
    val header = context.contentResolver.openInputStream(uri)?.use { stream ->
        val buf = ByteArray(12)
        val len = stream.read(buf)
        when {
            len >= 3 && buf[0] == 'G'.code.toByte() && buf[1] == 'I'.code.toByte() && buf[2] == 'F'.code.toByte() ->
                UploadImageFormat(".gif", "image/gif")
            len >= 8 && buf[0] == 0x89.toByte() && buf[1] == 'P'.code.toByte() && buf[2] == 'N'.code.toByte() && buf[3] == 'G'.code.toByte() ->
                UploadImageFormat(".png", "image/png")
            // WEBP needs bytes 0 to 3 and 8 to 11, hence the 12-byte buffer.
            len >= 12 && String(buf, 0, 4, Charsets.US_ASCII) == "RIFF" && String(buf, 8, 4, Charsets.US_ASCII) == "WEBP" ->
                UploadImageFormat(".webp", "image/webp")
            len >= 2 && buf[0] == 0xFF.toByte() && buf[1] == 0xD8.toByte() ->
                UploadImageFormat(".jpg", "image/jpeg")
            else -> null
        }
    }
    return header
}

fun queryDisplayName(context: Context, uri: Uri): String? {
    if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
        return uri.lastPathSegment
    }
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor ->
            if (cursor.moveToFirst()) return cursor.getString(0)
        }
    return null
}
