/*
 * Prepares a picked image for upload as a new file in the media_upload cache directory, where
 * MediaUploadRepository later recognises and reuses it. A GIF is copied byte for byte so it keeps
 * its animation, and so is a JPEG, PNG or WebP that really is what its name or type says and is
 * already within the long-edge and size limits. Anything else (a larger picture, or a format such
 * as HEIC) is decoded with power-of-two sampling, turned upright from its EXIF orientation, scaled
 * down to the long-edge limit and re-encoded: PNG when a PNG or WebP has transparency, JPEG
 * otherwise. A picture that cannot be decoded is copied as it is, under its detected format.
 */
package com.telrelia.app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.telrelia.app.config.EnvStorage
import java.io.File
import java.io.InputStream
import kotlin.math.max

/**
 * 上传前的图片处理：GIF 与已在限制内的图片原样上传，其余缩放到长边上限并重新编码。
 */
object UploadImageCompressor {

    /** 上传图片长边上限（像素） */
    private const val MAX_EDGE = 2048
    /** 原样上传的文件大小上限 */
    private const val MAX_RAW_BYTES = 2L * 1024L * 1024L
    private const val JPEG_QUALITY = 85

    fun prepareForUpload(context: Context, uri: Uri): Pair<File, UploadImageFormat> {
        val format = detectUploadImageFormat(context, uri)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open(context, uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        val longEdge = max(bounds.outWidth, bounds.outHeight)
        val keepAsIs = format.mime == "image/gif" ||
            (bounds.outMimeType == format.mime && longEdge in 1..MAX_EDGE && sizeOf(context, uri) in 1..MAX_RAW_BYTES)
        if (keepAsIs || longEdge <= 0) {
            return copyToUploadFile(context, uri, format.ext) to format
        }

        var sample = 1
        while (longEdge / (sample * 2) >= MAX_EDGE) sample *= 2
        val decoded = open(context, uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return copyToUploadFile(context, uri, format.ext) to format
        val bitmap = uprightAndScaled(context, uri, decoded)
        try {
            val keepAlpha = bitmap.hasAlpha() && (format.mime == "image/png" || format.mime == "image/webp")
            val out = if (keepAlpha) UploadImageFormat(".png", "image/png") else UploadImageFormat(".jpg", "image/jpeg")
            val file = newUploadFile(context, out.ext)
            file.outputStream().use { stream ->
                val ok = bitmap.compress(
                    if (keepAlpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                    JPEG_QUALITY,
                    stream,
                )
                if (!ok) error("图片处理失败")
            }
            return file to out
        } finally {
            bitmap.recycle()
        }
    }

    /** Applies the EXIF rotation and scales the long edge down to MAX_EDGE; recycles what it replaces. */
    private fun uprightAndScaled(context: Context, uri: Uri, decoded: Bitmap): Bitmap {
        val degrees = runCatching { open(context, uri).use { ExifInterface(it).rotationDegrees } }.getOrDefault(0)
        val scale = MAX_EDGE.toFloat() / max(decoded.width, decoded.height)
        if (degrees == 0 && scale >= 1f) return decoded
        val matrix = Matrix().apply {
            if (scale < 1f) postScale(scale, scale)
            if (degrees != 0) postRotate(degrees.toFloat())
        }
        val result = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        if (result !== decoded) decoded.recycle()
        return result
    }

    private fun open(context: Context, uri: Uri): InputStream =
        context.contentResolver.openInputStream(uri) ?: error("无法读取文件")

    /** The size the provider reports, or else counted by reading, stopping once past the raw limit. */
    private fun sizeOf(context: Context, uri: Uri): Long {
        runCatching { context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }
            .getOrNull()?.takeIf { it > 0L }?.let { return it }
        return open(context, uri).use { input ->
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (total <= MAX_RAW_BYTES) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
            }
            total
        }
    }

    private fun copyToUploadFile(context: Context, uri: Uri, ext: String): File {
        val file = newUploadFile(context, ext)
        try {
            open(context, uri).use { input -> file.outputStream().use { input.copyTo(it) } }
        } catch (e: Throwable) {
            file.delete()
            throw e
        }
        if (file.length() <= 0L) {
            file.delete()
            error("无法读取文件")
        }
        return file
    }

    private fun newUploadFile(context: Context, ext: String): File =
        File(
            EnvStorage.cacheDir(context, "media_upload"),
            "upload_${System.currentTimeMillis()}_${Thread.currentThread().id}$ext",
        )
}
