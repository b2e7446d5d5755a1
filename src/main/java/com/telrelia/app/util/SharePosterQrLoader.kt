/*
 * Fetches the WeChat mini-program code image for a share poster from the backend, and paints the
 * app icon at its centre. loadMiniProgramQr runs on the IO dispatcher and calls loadFromBackend,
 * which turns a timeout, an exception or a non-image reply into null. That null is thrown as an
 * error, so the caller gets either a decoded bitmap or an exception. drawCenterAppIcon is
 * separate: it is called on a canvas that already holds the QR and uses loadAppIconBitmap to get a
 * square icon.
 */
package com.telrelia.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.telrelia.app.R
import com.telrelia.app.TelreliaApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.roundToInt

/** 海报底部 QR：仅使用后端生成的微信小程序码（wxacode） */
object SharePosterQrLoader {

    private const val Tag = "SharePosterQr"
    /** 向后端获取小程序码的超时时间 */
    private const val WXACODE_TIMEOUT_MS = 12000L
    /** 仅中心 App 图标，不盖住 QR 码 */
    private const val CENTER_ICON_RATIO = 0.16f

    /**
     * On the path through loadMiniProgramQr, isWxacode is always true.
     */
    data class PosterQr(val bitmap: Bitmap, val isWxacode: Boolean)

    /** 通过后端获取小程序码；任何失败都不重试。 */
    suspend fun loadMiniProgramQr(page: String, scene: String): PosterQr = withContext(Dispatchers.IO) {
        val wxacode = loadFromBackend(page, scene)
        val bitmap = wxacode ?: error("小程序码生成失败，请稍后重试")
        PosterQr(bitmap, true)
    }

    /**
     * Returns null on timeout, on any exception from the repository or the decoder, or when the
     * bytes are not a decodable image, and logs that null result once more.
     */
    private suspend fun loadFromBackend(page: String, scene: String): Bitmap? {
        return withTimeoutOrNull(WXACODE_TIMEOUT_MS) {
            runCatching {
                val bytes = TelreliaApp.instance.shareRepository.fetchWxacode(page, scene)
                decodeWxacodeImage(bytes)
            }
                .onFailure { Log.w(Tag, "fetch wxacode failed page=$page scene=$scene", it) }
                .getOrNull()
        }.also { if (it == null) Log.w(Tag, "wxacode timed out or empty within ${WXACODE_TIMEOUT_MS}ms") }
    }

    private fun decodeWxacodeImage(bytes: ByteArray): Bitmap? {
        // Fewer than 8 bytes cannot hold an image header, so they are rejected before the first
        // four bytes are indexed.
        if (bytes.size < 8) return null
        // A body starting with '{' counts as JSON, not image data, and up to 120 bytes of it are
        // logged as text.
        val isJson = bytes[0] == '{'.code.toByte()
        val isPng = bytes[0] == 0x89.toByte() &&
                bytes[1] == 0x50.toByte() && bytes[2] == 0x4E.toByte() && bytes[3] == 0x47.toByte()
        val isJpeg = bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
        if (isJson || (!isPng && !isJpeg)) {
            Log.w(
                Tag,
                "wxacode response not image: ${bytes.decodeToString(0, minOf(bytes.size, 120))}",
            )
            return null
        }
        // Bytes with a valid signature can still fail to decode, and that null is passed up to the
        // caller.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size).also {
            if (it == null) {
                Log.w(Tag, "wxacode BitmapFactory decode failed size=${bytes.size}")
            }
        }
    }

    fun drawCenterAppIcon(context: Context, canvas: Canvas, left: Int, top: Int, qrSize: Int) {
        // For qrSize 300 the icon is 48 px and dx = dy = 126, which centres it. coerceAtLeast
        // keeps a tiny qrSize from asking for a zero-size bitmap.
        val iconSize = (qrSize * CENTER_ICON_RATIO).roundToInt().coerceAtLeast(1)
        val dx = (qrSize - iconSize) / 2
        val dy = (qrSize - iconSize) / 2
        val icon = loadAppIconBitmap(context, iconSize) ?: return
        canvas.drawBitmap(icon, (left + dx).toFloat(), (top + dy).toFloat(), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        // The icon bitmap is created on each call and owned here, so it is recycled once it is
        // drawn.
        icon.recycle()
    }

    internal fun loadAppIconBitmap(context: Context, size: Int): Bitmap? {
        val drawable = ContextCompat.getDrawable(context, R.mipmap.ic_launcher)
            ?: ContextCompat.getDrawable(context, R.mipmap.ic_launcher_foreground)
        if (drawable != null) {
            return runCatching {
                val bmp = drawable.toBitmap(width = size, height = size)
                if (drawable is BitmapDrawable && bmp === drawable.bitmap) {
                    bmp.copy(bmp.config ?: Bitmap.Config.ARGB_8888, false)
                } else {
                    bmp
                }
            }.getOrNull()
        }
        // 无可用 Drawable 时直接解码前景资源并缩放到目标尺寸
        var source = runCatching {
            BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher_foreground)
        }.getOrNull() ?: return null
        if (source.width != size || source.height != size) {
            // createScaledBitmap may return the source itself, so the source is recycled only when
            // a new bitmap comes back.
            val scaled = Bitmap.createScaledBitmap(source, size, size, true)
            if (scaled !== source) source.recycle()
            source = scaled
        }
        return source
    }
}
