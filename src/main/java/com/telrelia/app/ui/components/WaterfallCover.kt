/*
 * Renders a full-width list cover whose height follows the media's own shape, limited by a maximum
 * height-to-width ratio. WaterfallCover picks a video path (a loaded thumbnail frame) or an image
 * path (a Coil request drawn into an ImageView). Both report the decoded pixel size back through
 * one callback. That callback turns the size into a width/height ratio, stores it in a
 * process-wide map keyed by URL, and updates the Box's aspect ratio. Later covers for the same URL
 * start at the measured shape instead of the default.
 */
package com.telrelia.app.ui.components

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Size
import com.telrelia.app.media.VideoThumbnailLoader
import com.telrelia.app.media.isVideoLikeUrl
import com.telrelia.app.media.listCoverDecodeSize
import com.telrelia.app.media.mediaImageRequest
import com.telrelia.app.media.resolveMediaUrl
import pl.droidsonroids.gif.GifDrawable

/** 瀑布流封面最大高宽比：宽图低矮需占足屏宽，长图不过度拉高 */
const val WATERFALL_MAX_HEIGHT_TO_WIDTH = 1.5f

/**
 * Holds measured width/height ratios keyed by the resolved, trimmed URL. Entries are only ever
 * added or overwritten, never removed.
 */
private val waterfallCoverAspectCache = mutableMapOf<String, Float>()

/** 已解码过相同 URL 时可直接复用比例 */
fun peekCachedWaterfallCoverAspectRatio(rawUrl: String): Float? {
    // Only trims the argument, without resolving it, so it matches only if the caller passes the
    // same form WaterfallCover stored. A blank URL always gives null.
    val normalized = rawUrl.trim()
    if (normalized.isBlank()) return null
    return waterfallCoverAspectCache[normalized]
}

/**
 * Falls back to the caller's default when this URL has not been measured yet.
 */
private fun rememberCoverAspectRatio(rawUrl: String, defaultAspectRatio: Float): Float {
    return waterfallCoverAspectCache[rawUrl] ?: defaultAspectRatio
}

private fun cacheCoverAspectRatio(rawUrl: String, ratio: Float) {
    waterfallCoverAspectCache[rawUrl] = ratio
}

/**
 * Returns width divided by height, for Modifier.aspectRatio, with height capped at
 * maxHeightToWidthRatio times the width.
 */
internal fun waterfallAspectRatio(
    widthPx: Int,
    heightPx: Int,
    maxHeightToWidthRatio: Float = WATERFALL_MAX_HEIGHT_TO_WIDTH,
): Float {
    // Missing or invalid dimensions give a square cover rather than dividing by zero.
    if (widthPx <= 0 || heightPx <= 0) return 1f
    val heightToWidth = heightPx.toFloat() / widthPx
    val cappedHeightToWidth = minOf(heightToWidth, maxHeightToWidthRatio)
    // The width cancels, so this equals 1 / cappedHeightToWidth. For 1080x2400, 2.22 is capped to
    // 1.5 and the result is 0.667. For 1920x1080, 0.5625 is kept and the result is 1.778.
    return widthPx.toFloat() / (cappedHeightToWidth * widthPx)
}

internal fun readCoverIntrinsicSize(result: SuccessResult): Pair<Int, Int>? {
    return readDrawableIntrinsicSize(result.drawable)
}

/**
 * Uses the bitmap's pixel size for BitmapDrawable and the intrinsic size for GIFs. Returns null
 * when no positive size is known, so the caller keeps its current ratio.
 */
private fun readDrawableIntrinsicSize(drawable: Drawable): Pair<Int, Int>? {
    when (drawable) {
        is BitmapDrawable -> {
            drawable.bitmap?.takeIf { it.width > 0 && it.height > 0 }?.let {
                return it.width to it.height
            }
        }
        is GifDrawable -> {
            if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                return drawable.intrinsicWidth to drawable.intrinsicHeight
            }
        }
    }
    // Covers any other drawable type, and bitmap drawables whose bitmap had no positive size.
    if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
        return drawable.intrinsicWidth to drawable.intrinsicHeight
    }
    return null
}

@Composable
fun WaterfallCover(
    url: String,
    modifier: Modifier = Modifier,
    maxHeightToWidthRatio: Float = WATERFALL_MAX_HEIGHT_TO_WIDTH,
    defaultAspectRatio: Float = 1f,
    showBadge: Boolean = true,
    compactBadge: Boolean = false,
    /** 图片封面上也显示徽标 */
    showImageBadge: Boolean = false,
) {
    val normalizedUrl = resolveMediaUrl(url).trim()
    // Keyed on the URL, so a recycled list slot showing a different URL re-reads the cache instead
    // of keeping the previous item's ratio.
    var aspectRatio by remember(normalizedUrl) {
        mutableFloatStateOf(rememberCoverAspectRatio(normalizedUrl, defaultAspectRatio))
    }
    // Writing the cache before the state means any later cover for this URL starts at the measured
    // ratio.
    val onCoverAspectRatio: (Float) -> Unit = { ratio ->
        cacheCoverAspectRatio(normalizedUrl, ratio)
        aspectRatio = ratio
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(aspectRatio)
            .graphicsLayer { clip = true }
            .background(Color(0xFFEEEEEE)),
        contentAlignment = Alignment.Center,
    ) {
        // A blank URL leaves only the grey background at the current ratio.
        if (normalizedUrl.isNotBlank()) {
            if (isVideoLikeUrl(normalizedUrl)) {
                WaterfallVideoCover(
                    url = normalizedUrl,
                    maxHeightToWidthRatio = maxHeightToWidthRatio,
                    showBadge = showBadge,
                    compactBadge = compactBadge,
                    onAspectRatio = onCoverAspectRatio,
                )
            } else {
                WaterfallImageCover(
                    url = normalizedUrl,
                    maxHeightToWidthRatio = maxHeightToWidthRatio,
                    onAspectRatio = onCoverAspectRatio,
                )
                // On image covers the badge needs both flags. On video covers showBadge alone
                // decides.
                if (showImageBadge && showBadge) {
                    VideoPlayBadge(
                        size = if (compactBadge) PlayBadgeSize.Compact else PlayBadgeSize.List,
                    )
                }
            }
        }
    }
}

@Composable
private fun WaterfallImageCover(
    url: String,
    maxHeightToWidthRatio: Float,
    onAspectRatio: (Float) -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Computed once per density. The long edge is the larger of the two dp values in pixels, and
    // it is passed to listCoverDecodeSize.
    val decodeSize = remember(density) {
        val longEdge = maxOf(
            with(density) { 360.dp.roundToPx() },
            with(density) { 160.dp.roundToPx() },
        )
        listCoverDecodeSize(longEdge)
    }
    // When mediaImageRequest gives null, nothing is drawn over the dark background and no ratio is
    // reported.
    val imageRequest = remember(url, decodeSize) {
        mediaImageRequest(context = context, url = url, decodeSize = decodeSize)
    } ?: return

    // The factory runs after the first composition, so this starts null. Setting it there
    // recomposes, which changes the effect key below and starts the load.
    val viewState = remember { mutableStateOf<ImageView?>(null) }
    AndroidView(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF121212)),
        factory = { ctx ->
            ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                viewState.value = this
            }
        },
        update = { view ->
            view.scaleType = ImageView.ScaleType.CENTER_CROP
        },
    )

    val imageView = viewState.value
    DisposableEffect(imageRequest, imageView) {
        // The view may have been created after composition, so read the current one.
        val currentView = viewState.value
        if (currentView == null) {
            onDispose { }
        } else {
            val disposable = loadIntoImageView(
                context,
                imageRequest,
                currentView,
                onSuccess = { result ->
                    readCoverIntrinsicSize(result)?.let { (width, height) ->
                        onAspectRatio(
                            waterfallAspectRatio(
                                widthPx = width,
                                heightPx = height,
                                maxHeightToWidthRatio = maxHeightToWidthRatio,
                            ),
                        )
                    }
                },
            )
            // Cancels the in-flight load when the request or view changes, or the cover leaves
            // composition. This stops a stale result from landing in a reused view.
            onDispose { disposable.dispose() }
        }
    }
}

@Composable
private fun WaterfallVideoCover(
    url: String,
    maxHeightToWidthRatio: Float,
    showBadge: Boolean,
    compactBadge: Boolean = false,
    onAspectRatio: (Float) -> Unit,
) {
    val context = LocalContext.current
    // Reset to null whenever the URL changes, so the old frame is never shown for a new video.
    val bitmapState = remember(url) { mutableStateOf<Bitmap?>(null) }

    // Restarts, cancelling the previous load, when the URL changes. A null result leaves the dark
    // box with only the badge.
    LaunchedEffect(url) {
        bitmapState.value = VideoThumbnailLoader.load(context, url)
    }

    val bitmap = bitmapState.value
    // Runs again whenever a new frame arrives and reports its ratio. A null frame reports nothing.
    LaunchedEffect(bitmap) {
        bitmapState.value?.let { frame ->
            onAspectRatio(
                waterfallAspectRatio(
                    widthPx = frame.width,
                    heightPx = frame.height,
                    maxHeightToWidthRatio = maxHeightToWidthRatio,
                ),
            )
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF121212)),
        contentAlignment = Alignment.Center,
    ) {
        bitmapState.value?.let { frame ->
            Image(
                bitmap = frame.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Drawn after the image so it sits on top of the frame.
        if (showBadge) {
            VideoPlayBadge(size = if (compactBadge) PlayBadgeSize.Compact else PlayBadgeSize.List)
        }
    }
}
