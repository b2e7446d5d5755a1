/*
 * Renders a fixed-size share poster bitmap: a rounded white card with a green header, the user
 * row, a two-line description, a center-cropped cover image and a footer with a QR code and two
 * instruction lines. `generate` runs `generateInternal` on the IO dispatcher under an overall
 * timeout. `generateInternal` draws the sections top to bottom, threading a running y coordinate
 * through `drawUserRow` and `drawDescription` so the cover fills the space left above the footer.
 * Cover and avatar images are fetched by URL with the shared OkHttp client or decoded from a
 * resource id, then cropped. Every intermediate bitmap is recycled once drawn.
 */
package com.telrelia.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import com.telrelia.app.data.api.allowUnsafeSslIfDev
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.ui.components.ShareSheetPayload

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.io.use
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.OkHttpClient
import okhttp3.Request

object SharePosterGenerator {

    private const val POSTER_WIDTH = 720
    private const val POSTER_HEIGHT = 1120

    /** 统一卡片圆角（上下左右一致） */
    private const val CARD_RADIUS = 32f

    private const val H_PADDING = 32
    private const val GENERATE_TIMEOUT_MS = 30_000L

    /**
     * Brand colour for the header band.
     */
    private val BRAND_GREEN = Color.parseColor("#11B658")
    private val PRICE_RED = Color.parseColor("#FF4D4F")

    private const val HEADER_HEIGHT = 96
    private const val AVATAR_SIZE = 56
    /** 价格最多 8 个字符，超出时截取前 7 个并加省略号 */
    private const val PRICE_MAX_CHARS = 8

    private const val FOOTER_HEIGHT = 188
    private const val QR_SIZE = 140

    /**
     * Shared by all cover and avatar fetches. The per-call timeout of 12 s caps each blocking
     * download inside the 30 s poster timeout.
     */
    private val httpClient: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .allowUnsafeSslIfDev()
            .build()

    /**
     * Null or blank input gives an empty string, which callers read as "no price". Longer input is
     * cut so the result is exactly PRICE_MAX_CHARS long: "12345678901" (11 chars) becomes
     * "1234567…".
     */
    internal fun formatPosterPrice(raw: String?): String {
        val t = raw?.trim().orEmpty()
        if (t.isEmpty()) return ""
        if (t.length <= PRICE_MAX_CHARS) return t
        return t.take(PRICE_MAX_CHARS - 1) + "…"
    }

    /**
     * Throws IllegalStateException when drawing has not finished within GENERATE_TIMEOUT_MS,
     * because `withTimeoutOrNull` yields null and `error` is reached.
     */
    suspend fun generate(context: Context, payload: ShareSheetPayload): Bitmap = withContext(Dispatchers.IO) {
        withTimeoutOrNull(GENERATE_TIMEOUT_MS) {
            generateInternal(context, payload)
        } ?: error("poster generate timeout")
    }

    private suspend fun generateInternal(context: Context, payload: ShareSheetPayload): Bitmap {
        // The bitmap is ARGB_8888 and starts transparent, so the area outside the rounded card
        // stays see-through in the saved image.
        val bitmap = Bitmap.createBitmap(POSTER_WIDTH, POSTER_HEIGHT, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.TRANSPARENT)
        val canvas = Canvas(bitmap)
        canvas.save()
        // The clip is set before anything is painted, so the white fill and the square-bottomed
        // header are also trimmed to the card's rounded corners. The matching restore comes after
        // the footer.
        clipRoundCard(canvas)
        canvas.drawColor(Color.WHITE)

        drawHeader(canvas)
        // The user row starts 28 px below the header, at y = 124.
        var y = HEADER_HEIGHT + 28f

        y = drawUserRow(context, canvas, payload, y)
        y = drawDescription(canvas, payload, y) + 20f

        val coverTop = y.toInt()
        // 主图底部与页脚分隔线之间留 24px
        val mainImageBottom = POSTER_HEIGHT - FOOTER_HEIGHT - 24
        // Fills the gap down to 908 (1120 - 188 - 24). The floor of 360 takes over once y passes
        // 548, and then the image bottom lies below 908.
        val coverHeight = (mainImageBottom - y).toInt().coerceAtLeast(360)
        drawMainImage(context, canvas, payload.coverImageUrl, coverTop, coverHeight)

        // The QR bitmap is recycled right after the footer uses it, so it must not be kept
        // anywhere else.
        val qr = SharePosterQrLoader.loadMiniProgramQr(payload.miniProgramPage, payload.miniProgramScene)
        drawFooter(context, canvas, qr)
        qr.bitmap.recycle()

        canvas.restore()
        return bitmap
    }

    private fun clipRoundCard(canvas: Canvas) {
        val path = Path()
        path.addRoundRect(
            RectF(0f, 0f, POSTER_WIDTH.toFloat(), POSTER_HEIGHT.toFloat()),
            CARD_RADIUS,
            CARD_RADIUS,
            Path.Direction.CW,
        )
        canvas.clipPath(path)
    }

    private fun drawHeader(canvas: Canvas) {
        val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BRAND_GREEN }
        val headerPath = Path()
        // The eight radii are x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the top corners are rounded.
        headerPath.addRoundRect(
            RectF(0f, 0f, POSTER_WIDTH.toFloat(), HEADER_HEIGHT.toFloat()),
            floatArrayOf(32f, 32f, 32f, 32f, 0f, 0f, 0f, 0f),
            Path.Direction.CW,
        )
        canvas.drawPath(headerPath, headerPaint)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 40f
            typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        }
        canvas.drawText("知回收", H_PADDING.toFloat(), 62f, titlePaint)

        val dateLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#E8FFF1")
            textSize = 18f
        }
        val datePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 24f
            typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        }
        // Uses the device clock at generation time. The "DATE" label and the value are placed from
        // the right edge at x = 568 and x = 528.
        val dateText = SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(Date())
        canvas.drawText("DATE", (POSTER_WIDTH - 152).toFloat(), 40f, dateLabelPaint)
        canvas.drawText(dateText, (POSTER_WIDTH - 192).toFloat(), 68f, datePaint)
    }

    private fun drawUserRow(
        context: Context,
        canvas: Canvas,
        payload: ShareSheetPayload,
        startY: Float,
    ): Float {
        val avatarRaw = loadCoverBitmap(context, payload.avatarUrl)
        // `centerCrop` can hand back the source itself. The original is recycled only when a new
        // bitmap was produced, so the bitmap being drawn is never recycled.
        val avatarBitmap = avatarRaw?.let { centerCrop(it, AVATAR_SIZE, AVATAR_SIZE).also { cropped -> if (cropped != it) it.recycle() } }
        val rowTop = startY.toInt()
        if (avatarBitmap != null) {
            drawCircleAvatar(canvas, avatarBitmap, H_PADDING, rowTop, AVATAR_SIZE)
            avatarBitmap.recycle()
        } else {
            val avatarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E8E8E8") }
            canvas.drawCircle(
                H_PADDING + AVATAR_SIZE / 2f,
                rowTop + AVATAR_SIZE / 2f,
                AVATAR_SIZE / 2f,
                avatarPaint,
            )
        }

        val priceRaw = payload.posterPrice?.trim().orEmpty()
        val pricePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = PRICE_RED
            textSize = 40f
            typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        }
        val priceText = formatPosterPrice(priceRaw)
        val priceGap = 8f
        val priceMax = PRICE_MAX_CHARS
        val priceReserve =
            if (priceText.isNotBlank()) {
                // Reserves the width of the widest allowed price, "¥" plus seven nines and an
                // ellipsis, whatever the real price is. This keeps the name and location column
                // the same width for every poster that has a price.
                pricePaint.measureText("¥${"9".repeat(priceMax - 1)}…") + priceGap
            } else {
                0f
            }
        // 720 - 64 - 56 - 16 - reserve. The floor of 120 keeps some room for text if the reserve
        // grows.
        val infoMaxWidth = (POSTER_WIDTH - H_PADDING * 2 - AVATAR_SIZE - 16 - priceReserve).toInt().coerceAtLeast(120)

        val userText = payload.posterUserLine?.trim().orEmpty()
            .ifBlank { "知回收用户" }
        val rawAddr = payload.posterLocation?.trim().orEmpty()
        val locationText = shortenLocation(rawAddr)

        val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#333333")
            textSize = 28f
            typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        }
        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#999999")
            textSize = 24f
        }
        // The name may take at most 55% of the column, and the location gets whatever remains
        // after the separator.
        val nameMax = infoMaxWidth * 0.55f
        val nameStr = ellipsizeEnd(userText, namePaint, nameMax)
        val baseY = startY + 34f
        canvas.drawText(nameStr, (H_PADDING + AVATAR_SIZE + 16).toFloat(), baseY, namePaint)
        val nameDrawn = namePaint.measureText(nameStr)
        var sepEndX = (H_PADDING + AVATAR_SIZE + 16 + nameDrawn).toFloat()
        if (locationText.isNotBlank()) {
            val sep = " | "
            canvas.drawText(sep, sepEndX, baseY, subPaint)
            sepEndX += subPaint.measureText(sep)
            // Space left for the location is the column width minus what the name and " | "
            // already used, measured from the text start x = 104.
            val locMax = infoMaxWidth - (sepEndX - (H_PADDING + AVATAR_SIZE + 16))
            val locStr = ellipsizeEnd(locationText, subPaint, locMax)
            canvas.drawText(locStr, sepEndX, baseY, subPaint)
        }

        if (priceText.isNotBlank()) {
            val priceEndX = (POSTER_WIDTH - H_PADDING).toFloat()
            val tw = pricePaint.measureText(priceText)
            // Right-aligned to x = 688 by subtracting its measured width. The baseline is 4 px
            // lower than the name's.
            canvas.drawText(priceText, priceEndX - tw, startY + 38f, pricePaint)
        }

        // The row height is fixed at the avatar size plus 8, whatever text was drawn.
        return startY + AVATAR_SIZE + 8f
    }

    private fun drawDescription(
        canvas: Canvas,
        payload: ShareSheetPayload,
        startY: Float,
    ): Float {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#222222")
            textSize = 30f
        }
        val maxWidth = POSTER_WIDTH - H_PADDING * 2
        val textLayout = buildTextLayout(
            text = payload.posterDescription,
            paint = paint,
            width = maxWidth,
            maxLines = 2,
        )
        canvas.save()
        // `StaticLayout` draws from the origin, so the canvas is shifted to the padding and start
        // y, then restored.
        canvas.translate(H_PADDING.toFloat(), startY)
        textLayout.draw(canvas)
        canvas.restore()
        // The layout is capped at two lines, so its height, and with it the space taken here, is
        // bounded.
        return startY + textLayout.height + 8f
    }

    private fun drawMainImage(
        context: Context,
        canvas: Canvas,
        rawCoverUrl: String?,
        top: Int,
        height: Int,
    ) {
        val left = H_PADDING
        val right = POSTER_WIDTH - H_PADDING
        val bottom = top + height
        val imageRect = RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        val cover = loadCoverBitmap(context, rawCoverUrl)
        val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        if (cover != null) {
            // Cropped to exactly the slot's size (656 × height), so drawing into the destination
            // Rect does not stretch the image.
            val cropped = centerCrop(cover, right - left, height)
            if (cropped != cover) {
                cover.recycle()
            }
            canvas.save()
            canvas.clipRect(imageRect)
            canvas.drawBitmap(cropped, null, Rect(left, top, right, bottom), imagePaint)
            canvas.restore()
            cropped.recycle()
        } else {
            val placeholderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F0F1F3") }
            // Drawn only when the cover is missing or fails to decode. The placeholder has rounded
            // corners, but a real cover is drawn square.
            canvas.drawRoundRect(imageRect, 16f, 16f, placeholderPaint)
        }
    }

    private fun drawFooter(
        context: Context,
        canvas: Canvas,
        qr: SharePosterQrLoader.PosterQr,
    ) {
        // The footer line sits at y = 932. The QR code starts 24 px below it at (32, 956).
        val footerTop = POSTER_HEIGHT - FOOTER_HEIGHT
        val linePaint = Paint().apply {
            color = Color.parseColor("#EEEEEE")
            strokeWidth = 1f
        }
        canvas.drawLine(
            H_PADDING.toFloat(),
            footerTop.toFloat(),
            (POSTER_WIDTH - H_PADDING).toFloat(),
            footerTop.toFloat(),
            linePaint,
        )

        val qrLeft = H_PADDING
        val qrTop = footerTop + 24
        drawQr(context, canvas, qr, qrLeft, qrTop)

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#666666")
            textSize = 26f
        }
        // x = 200 leaves 28 px after the framed QR code, which spans x 32–172. Text baselines are
        // at 1016 and 1056.
        canvas.drawText("① 保存图片到相册", 200f, (qrTop + 60).toFloat(), textPaint)
        canvas.drawText("② 打开微信扫一扫", 200f, (qrTop + 100).toFloat(), textPaint)
    }

    private fun drawQr(
        context: Context,
        canvas: Canvas,
        qr: SharePosterQrLoader.PosterQr,
        left: Int,
        top: Int,
    ) {
        val framePadding = 6
        // A white frame extends 6 px beyond each side of the 140 px QR code, so the code stays
        // readable on any background.
        val frameRect = RectF(
            (left - framePadding).toFloat(),
            (top - framePadding).toFloat(),
            (left + QR_SIZE + framePadding).toFloat(),
            (top + QR_SIZE + framePadding).toFloat(),
        )
        val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.drawRoundRect(frameRect, 8f, 8f, framePaint)

        canvas.drawBitmap(
            qr.bitmap,
            null,
            Rect(left, top, left + QR_SIZE, top + QR_SIZE),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
        // The app icon is overlaid in the centre only when `isWxacode` is false.
        if (!qr.isWxacode) {
            SharePosterQrLoader.drawCenterAppIcon(context, canvas, left, top, QR_SIZE)
        }
    }

    private fun drawCircleAvatar(
        canvas: Canvas,
        bitmap: Bitmap,
        left: Int,
        top: Int,
        size: Int,
    ) {
        canvas.save()
        val path = Path()
        // The clip circle is inscribed in the size × size square, so the bitmap's corners are cut
        // away.
        path.addCircle(left + size / 2f, top + size / 2f, size / 2f, Path.Direction.CW)
        canvas.clipPath(path)
        canvas.drawBitmap(
            bitmap,
            null,
            Rect(left, top, left + size, top + size),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
        canvas.restore()
    }

    private fun buildTextLayout(
        text: String,
        paint: TextPaint,
        width: Int,
        maxLines: Int,
    ): StaticLayout {
        // Lines use 1.3× spacing, and text past `maxLines` is cut with an ending ellipsis.
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, 1.3f)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
    }

    private fun centerCrop(source: Bitmap, targetW: Int, targetH: Int): Bitmap {
        // Uses the larger ratio so the scaled image covers the target on both axes. Example:
        // 1000×500 into 656×600 gives scale 1.2, so 1200×600, dx = 272, dy = 0, and a 656×600
        // crop.
        val scale = maxOf(targetW.toFloat() / source.width, targetH.toFloat() / source.height)
        val scaledW = (source.width * scale).toInt().coerceAtLeast(1)
        val scaledH = (source.height * scale).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(source, scaledW, scaledH, true)
        val dx = ((scaledW - targetW) / 2).coerceAtLeast(0)
        val dy = ((scaledH - targetH) / 2).coerceAtLeast(0)
        // `min` guards against `toInt` truncation leaving the scaled side a pixel shorter than the
        // target.
        val cropped = Bitmap.createBitmap(
            scaled,
            dx,
            dy,
            min(targetW, scaledW),
            min(targetH, scaledH),
        )
        // The intermediate is freed only when it is neither the caller's source nor the returned
        // bitmap.
        if (scaled != source && scaled != cropped) {
            scaled.recycle()
        }
        return cropped
    }

    private fun loadCoverBitmap(context: Context, rawUrl: String?): Bitmap? {
        val url = resolveMediaUrl(rawUrl)
        if (url.isNullOrBlank()) return null
        // For `android.resource:` URIs the last path segment must be a numeric resource id. The
        // `return null` inside the inline `runCatching` returns from this function directly.
        if (url.startsWith("android.resource:", ignoreCase = true)) {
            return runCatching {
                val id = Uri.parse(url).lastPathSegment?.toIntOrNull() ?: return null
                BitmapFactory.decodeResource(context.resources, id)
            }.getOrNull()
        }
        // A blocking call on the current thread. A non-2xx status, an empty body, undecodable
        // bytes or any exception all result in null.
        return runCatching {
            val request = Request.Builder().url(url).get().build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val bytes = response.body?.bytes() ?: return@use null
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        }.getOrNull()
    }

    /** 地址按分隔符拆分后取最后一段，最多 8 个字符 */
    private fun shortenLocation(raw: String): String {
        val s = raw.trim()
        if (s.isBlank()) return ""
        // Splits on runs of whitespace, "/", "|" and the ASCII or full-width comma. "Province /
        // LongDistrictName" yields "LongDistrictName", which is then cut to "LongDist".
        val parts = s.split(Regex("[\\s/|，,]+")).filter { it.isNotBlank() }
        val last = parts.lastOrNull()
        if (last != null) return last.take(8)
        // Reached when every piece is blank, as with "///". In that case the trimmed input itself
        // is cut to 8 characters.
        return s.take(8)
    }

    private fun ellipsizeEnd(text: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) return text
        var end = text.length
        // Drops one trailing character at a time until the prefix plus "…" fits. The cost grows
        // linearly with the text's length.
        while (end > 0 && paint.measureText(text, 0, end) + paint.measureText("…") > maxWidth) {
            end--
        }
        // When not even one character fits, "…" is returned even if it is wider than `maxWidth`.
        if (end <= 0) return "…"
        return text.substring(0, end) + "…"
    }
}
