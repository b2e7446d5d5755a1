/*
 * Draws a list cover for a media address, either as a frame taken from a video or as a decoded
 * image. MediaCover picks the route. Video routes go to VideoCoverImage, which loads a bitmap off
 * the main thread. Image routes build a sized request for MediaAsyncImage, and an image error
 * falls back to frame extraction from poster.
 */
package com.telrelia.app.ui.components

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telrelia.app.media.VideoThumbnailLoader
import com.telrelia.app.media.isLocalMediaUri
import com.telrelia.app.media.isVideoLikeUrl
import com.telrelia.app.media.listCoverDecodeSize
import com.telrelia.app.media.mediaImageRequest
import com.telrelia.app.ui.media.GalleryThumbnailLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 列表封面：视频 URL 一律抽帧首帧；图片用解码缩略图。
 */
@Composable
fun MediaCover(
    url: String?,
    modifier: Modifier = Modifier,
    showPlayBadge: Boolean = true,
    compact: Boolean = false,
    /** 为 true 时按视频抽帧，不经 Coil 加载（isVideo 为 true 且地址不像视频时除外） */
    allowImage: Boolean = false,
    isVideo: Boolean = false,
    /** 图片加载失败时，改为从该地址抽帧作为封面 */
    poster: String? = null,
    targetWidth: Dp? = null,
) {
    // Null, empty and whitespace-only addresses all trim to empty and get only the dark background
    // box.
    val mediaUrl = url?.trim().orEmpty()
    if (mediaUrl.isEmpty()) {
        Box(modifier.background(Color(0xFF121212)))
        return
    }
    // The first clause keeps isVideo items whose address is not video-like on the image path. The
    // second sends allowImage, video-like or local addresses to frame extraction. For example,
    // isVideo true with a plain image URL gives false, so the image is loaded and a play badge is
    // added.
    val needsVideoThumbnail = (!isVideo || isVideoLikeUrl(mediaUrl)) &&
        (allowImage || isVideoLikeUrl(mediaUrl) || isLocalMediaUri(mediaUrl))
    if (needsVideoThumbnail) {
        VideoCoverImage(mediaUrl, modifier, showPlayBadge, compact)
        return
    }
    val context = LocalContext.current
    val density = LocalDensity.current
    // Without targetWidth the larger fixed width, 360.dp, is used, so at density 3
    // listCoverDecodeSize receives 1080. A given width is rounded and kept at 1 or more.
    val targetPx = remember(targetWidth, density) {
        with(density) {
            listCoverDecodeSize(
                targetWidth?.roundToPx()?.coerceAtLeast(1) ?: maxOf(360.dp.roundToPx(), 160.dp.roundToPx())
            )
        }
    }
    // If no request can be built, the same dark box is shown and nothing loads.
    val request = remember(mediaUrl, targetPx) {
        mediaImageRequest(context, mediaUrl, targetPx)
    } ?: run {
        Box(modifier.background(Color(0xFF121212)))
        return
    }
    // Keyed on mediaUrl, so a new address starts without the failure flag. Without a poster, a
    // failure leaves the image slot empty.
    var imageFailed by remember(mediaUrl) { mutableStateOf(false) }
    if (imageFailed && !poster.isNullOrBlank()) {
        VideoCoverImage(
            poster,
            modifier = modifier,
            showPlayBadge = showPlayBadge,
            compact = compact,
        )
        return
    }
    Box(
        modifier = modifier.background(Color(0xFF121212)),
        contentAlignment = Alignment.Center,
    ) {
        MediaAsyncImage(
            request = request,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            onError = { imageFailed = true },
        )
        if (isVideo && showPlayBadge) {
            VideoPlayBadge(if (compact) PlayBadgeSize.Compact else PlayBadgeSize.Normal)
        }
    }
}

@Composable
private fun VideoCoverImage(
    url: String,
    modifier: Modifier = Modifier,
    showPlayBadge: Boolean,
    compact: Boolean = false,
) {
    val context = LocalContext.current
    // Reset to null whenever url changes, so a frame from an earlier address is not shown under a
    // new one.
    var thumbnail by remember(url) { mutableStateOf<Bitmap?>(null) }
    // Keying on url cancels a load still running for the previous address. Decoding runs on the IO
    // dispatcher, with local URIs going through the gallery loader and other addresses through
    // VideoThumbnailLoader.
    LaunchedEffect(url) {
        thumbnail = withContext(Dispatchers.IO) {
            if (isLocalMediaUri(url)) {
                GalleryThumbnailLoader.loadVideoThumbnail(context, Uri.parse(url))
            } else {
                VideoThumbnailLoader.load(context, url)
            }
        }
    }
    Box(
        modifier = modifier.background(Color(0xFF121212)),
        contentAlignment = Alignment.Center,
    ) {
        // While the result is null, whether pending or failed, only the dark background shows, but
        // the play badge is still drawn.
        thumbnail?.let { bitmap ->
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        if (showPlayBadge) {
            VideoPlayBadge(if (compact) PlayBadgeSize.Compact else PlayBadgeSize.Normal)
        }
    }
}
