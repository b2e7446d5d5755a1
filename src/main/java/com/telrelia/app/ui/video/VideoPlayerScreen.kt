/*
 * Plays one video fullscreen on a black page (route `video?url=`). The player comes from
 * VideoPlaybackCache, so the file is read through the shared disk cache, and it starts as soon as
 * it is ready. A spinner shows while the player is loading, and the close icon in the top-left
 * corner calls onBack. The player is released when the screen leaves composition.
 */
package com.telrelia.app.ui.video

import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.telrelia.app.media.VideoPlaybackCache
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.ui.components.VideoLoadingSpinner
import com.telrelia.app.ui.components.rememberVideoPlayerLoading

@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun VideoPlayerScreen(
    url: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // A relative address is resolved against the media host; a blank one gets no media item.
    val mediaUrl = remember(url) { resolveMediaUrl(url.trim()) }
    val player = remember(mediaUrl) {
        VideoPlaybackCache.createPlayer(context).apply {
            if (mediaUrl.isNotBlank()) {
                setMediaItem(MediaItem.fromUri(mediaUrl))
                prepare()
                playWhenReady = true
            }
        }
    }
    DisposableEffect(player) {
        onDispose { player.release() }
    }
    val loading = rememberVideoPlayerLoading(player)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    )
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    useController = true
                    setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { it.player = player },
        )
        if (loading) {
            VideoLoadingSpinner()
        }
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(4.dp),
            content = closeIcon,
        )
    }
}
