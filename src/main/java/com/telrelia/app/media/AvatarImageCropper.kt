/*
 * The geometry and file work behind the avatar crop screen (ui/media/AvatarCropScreen and its
 * gesture pieces). A CropTransform places the bitmap in the crop area: it is drawn scaled by
 * `scale` with its top-left corner at (offsetX, offsetY), under a centred square frame at
 * (cropLeft, cropTop) of side cropSize. minScale is the smallest scale at which the bitmap still
 * covers the frame, and every result is clamped so that the frame never shows anything outside
 * the bitmap. Exporting maps the frame back onto the bitmap, cuts that square out and writes it as
 * a JPEG into the app cache.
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
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AvatarImageCropper {

    /** 解码时长边上限，超过按 2 的幂缩小采样 */
    private const val MAX_DECODE_EDGE = 2048
    /** 最大放大倍数（相对最小铺满比例） */
    private const val MAX_ZOOM = 6f
    /** 双击放大倍数（相对最小铺满比例） */
    private const val DOUBLE_TAP_ZOOM = 2.5f
    private const val JPEG_QUALITY = 90

    /** 读取图片并按 EXIF 方向摆正；无法解码时返回 null。 */
    suspend fun decodeForCrop(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / sample > MAX_DECODE_EDGE) sample *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return@withContext null
        val degrees = runCatching {
            resolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0
        }.getOrDefault(0)
        if (degrees == 0) return@withContext decoded
        val rotated = Bitmap.createBitmap(
            decoded, 0, 0, decoded.width, decoded.height,
            Matrix().apply { postRotate(degrees.toFloat()) }, true,
        )
        if (rotated !== decoded) decoded.recycle()
        rotated
    }

    /** 初始摆放：最小铺满方框并居中。 */
    fun computeInitialTransform(
        imageWidth: Int,
        imageHeight: Int,
        areaWidthPx: Float,
        areaHeightPx: Float,
        cropDiameterPx: Float,
    ): CropTransform {
        val minScale = minScaleFor(imageWidth, imageHeight, cropDiameterPx)
        return CropTransform(
            scale = minScale,
            minScale = minScale,
            offsetX = (areaWidthPx - imageWidth * minScale) / 2f,
            offsetY = (areaHeightPx - imageHeight * minScale) / 2f,
            cropLeft = (areaWidthPx - cropDiameterPx) / 2f,
            cropTop = (areaHeightPx - cropDiameterPx) / 2f,
            cropSize = cropDiameterPx,
        )
    }

    /**
     * One step of a pan/pinch gesture: zooms by [zoom] around the centroid, then moves by the pan.
     * The frame is taken from the current area, so a resized area keeps the frame centred.
     */
    fun applySuccessiveGesture(
        current: CropTransform,
        centroidX: Float,
        centroidY: Float,
        panX: Float,
        panY: Float,
        zoom: Float,
        imageWidth: Int,
        imageHeight: Int,
        areaWidthPx: Float,
        areaHeightPx: Float,
        cropDiameterPx: Float,
    ): CropTransform {
        val framed = reframe(current, imageWidth, imageHeight, areaWidthPx, areaHeightPx, cropDiameterPx)
        val nextScale = (framed.scale * zoom).coerceIn(framed.minScale, framed.minScale * MAX_ZOOM)
        val ratio = nextScale / framed.scale
        return clampOffset(
            transform = framed.copy(
                scale = nextScale,
                offsetX = centroidX - (centroidX - framed.offsetX) * ratio + panX,
                offsetY = centroidY - (centroidY - framed.offsetY) * ratio + panY,
            ),
            sourceW = imageWidth,
            sourceH = imageHeight,
        )
    }

    /** 双击：已放大则回到最小铺满，否则以点击处为中心放大。 */
    fun doubleTapZoom(
        current: CropTransform,
        tapX: Float,
        tapY: Float,
        imageWidth: Int,
        imageHeight: Int,
        areaWidthPx: Float,
        areaHeightPx: Float,
        cropDiameterPx: Float,
    ): CropTransform {
        val framed = reframe(current, imageWidth, imageHeight, areaWidthPx, areaHeightPx, cropDiameterPx)
        val target = if (framed.scale > framed.minScale * 1.05f) {
            framed.minScale
        } else {
            framed.minScale * DOUBLE_TAP_ZOOM
        }
        val ratio = target / framed.scale
        return clampOffset(
            transform = framed.copy(
                scale = target,
                offsetX = tapX - (tapX - framed.offsetX) * ratio,
                offsetY = tapY - (tapY - framed.offsetY) * ratio,
            ),
            sourceW = imageWidth,
            sourceH = imageHeight,
        )
    }

    /**
     * Keeps the frame inside the drawn bitmap: the image's left edge may not pass the frame's left
     * edge, nor its right edge the frame's right edge (the same vertically). When the image is
     * smaller than the frame on an axis, it is centred on the frame there.
     */
    fun clampOffset(transform: CropTransform, sourceW: Int, sourceH: Int): CropTransform {
        val drawnW = sourceW * transform.scale
        val drawnH = sourceH * transform.scale
        return transform.copy(
            offsetX = clampAxis(transform.offsetX, drawnW, transform.cropLeft, transform.cropSize),
            offsetY = clampAxis(transform.offsetY, drawnH, transform.cropTop, transform.cropSize),
        )
    }

    /** 方框在原图上的区域（原图像素），限制在原图范围内。 */
    fun cropRectOnImage(transform: CropTransform, sourceW: Int, sourceH: Int): CropRect {
        val scale = transform.scale.takeIf { it > 0f } ?: 1f
        val size = (transform.cropSize / scale).coerceAtMost(min(sourceW, sourceH).toFloat())
        val sx = ((transform.cropLeft - transform.offsetX) / scale).coerceIn(0f, sourceW - size)
        val sy = ((transform.cropTop - transform.offsetY) / scale).coerceIn(0f, sourceH - size)
        return CropRect(sx, sy, size)
    }

    /** 从原图切出方形区域，返回新的 Bitmap。 */
    fun cropSquare(source: Bitmap, sx: Float, sy: Float, sizePx: Float): Bitmap {
        val size = sizePx.roundToInt().coerceIn(1, min(source.width, source.height))
        val x = sx.roundToInt().coerceIn(0, source.width - size)
        val y = sy.roundToInt().coerceIn(0, source.height - size)
        return Bitmap.createBitmap(source, x, y, size, size)
    }

    /** 按当前摆放裁出头像并保存，返回文件 Uri。 */
    suspend fun exportCroppedAvatar(context: Context, source: Bitmap, transform: CropTransform): Uri {
        val cropped = withContext(Dispatchers.Default) {
            val rect = cropRectOnImage(transform, source.width, source.height)
            cropSquare(source, rect.sx, rect.sy, rect.size)
        }
        return try {
            saveJpeg(context, cropped)
        } finally {
            if (cropped !== source) cropped.recycle()
        }
    }

    /** 写入应用缓存目录的 JPEG 文件。 */
    suspend fun saveJpeg(context: Context, bitmap: Bitmap): Uri = withContext(Dispatchers.IO) {
        val file = File(EnvStorage.cacheRoot(context), "avatar_crop_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { out ->
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) { "头像保存失败" }
        }
        Uri.fromFile(file)
    }

    private fun minScaleFor(imageWidth: Int, imageHeight: Int, cropDiameterPx: Float): Float =
        max(cropDiameterPx / imageWidth.coerceAtLeast(1), cropDiameterPx / imageHeight.coerceAtLeast(1))

    /** 以当前区域重算方框与最小比例，比例不低于新的最小比例。 */
    private fun reframe(
        current: CropTransform,
        imageWidth: Int,
        imageHeight: Int,
        areaWidthPx: Float,
        areaHeightPx: Float,
        cropDiameterPx: Float,
    ): CropTransform {
        val minScale = minScaleFor(imageWidth, imageHeight, cropDiameterPx)
        return current.copy(
            scale = current.scale.coerceAtLeast(minScale),
            minScale = minScale,
            cropLeft = (areaWidthPx - cropDiameterPx) / 2f,
            cropTop = (areaHeightPx - cropDiameterPx) / 2f,
            cropSize = cropDiameterPx,
        )
    }

    private fun clampAxis(offset: Float, drawn: Float, frameStart: Float, frameSize: Float): Float {
        if (drawn <= frameSize) return frameStart + (frameSize - drawn) / 2f
        return offset.coerceIn(frameStart + frameSize - drawn, frameStart)
    }
}
