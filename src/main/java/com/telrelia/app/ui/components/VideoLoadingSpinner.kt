/*
 * Draws a twelve-spoke spinner that turns continuously, and exposes a composable that tracks
 * whether an ExoPlayer should show a loading state. The spinner caches its draw lambda per color,
 * and a graphics layer applies the animated rotation. The loading flag starts from the player's
 * current state. A listener registered in a DisposableEffect then updates it and is removed on
 * dispose. Playback-state and isLoading callbacks both write the same Boolean, which the caller
 * reads to decide whether to show the spinner.
 */
package com.telrelia.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

@Composable
fun VideoLoadingSpinner(
    modifier: Modifier = Modifier,
    size: Dp = 36.dp,
    color: Color = VideoLoadingGray,
) {
    val transition = rememberInfiniteTransition(label = "video_loading")
    // Linear easing with Restart gives one full turn per second with no visible jump at the wrap,
    // because 360 and 0 degrees look identical.
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "video_loading_rotate"
    )
    // Keyed on color only, so the lambda is rebuilt just when the color changes; it never reads
    // the rotation.
    val drawSpinner = remember(color) {
        fun DrawScope.(): Unit {
            // Sizes scale with the shorter side: at 36dp the stroke is about 3.06dp, each spoke
            // about 7.92dp, and the gap from the center about 6.48dp.
            val minSide = minOf(this.size.width, this.size.height)
            val strokeWidth = minSide * 0.085f
            val spokeHeight = minSide * 0.22f
            val radiusOffset = minSide * 0.18f
            val center = Offset(this.size.width / 2f, this.size.height / 2f)

            // Each spoke is drawn above the center and rotated into place, fading out clockwise.
            repeat(VideoLoadingSegmentCount) { index ->
                val alpha = (1f - index.toFloat() / VideoLoadingSegmentCount) * 0.92f + 0.08f
                // Index 3 gives 90 degrees, and alpha falls from 1.0 at index 0 to about 0.157 at
                // index 11, so no spoke is fully invisible.
                val angle = index * 360f / VideoLoadingSegmentCount
                rotate(degrees = angle, pivot = center) {
                    drawRoundRect(
                        color = color.copy(alpha = alpha),
                        topLeft = Offset(
                            x = center.x - strokeWidth / 2f,
                            y = center.y - radiusOffset - spokeHeight
                        ),
                        size = Size(strokeWidth, spokeHeight),
                        cornerRadius = CornerRadius(strokeWidth / 2f)
                    )
                }
            }
        }
    }

    Canvas(
        modifier = modifier
            .size(size)
            .graphicsLayer { rotationZ = rotation },
        onDraw = drawSpinner
    )
}

@Composable
fun rememberVideoPlayerLoading(player: ExoPlayer, active: Boolean = true): Boolean {
    // Keyed on player only; a change to active is picked up when the effect restarts and resets
    // the value.
    var isPlayerLoading by remember(player) {
        mutableStateOf(player.shouldShowVideoLoading(active))
    }

    DisposableEffect(player, active) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                isPlayerLoading = player.shouldShowVideoLoading(active, playbackState)
            }

            override fun onIsLoadingChanged(isLoading: Boolean) {
                // While the player is READY but still loading data, this yields true until the
                // next callback changes it.
                isPlayerLoading = player.shouldShowVideoLoading(active) ||
                    (active && isLoading && player.playbackState != Player.STATE_ENDED)
            }
        }
        player.addListener(listener)
        // Re-reads the state once the listener is attached, covering changes missed before
        // registration and a new active value.
        isPlayerLoading = player.shouldShowVideoLoading(active)
        onDispose { player.removeListener(listener) }
    }

    return isPlayerLoading
}

/**
 * Idle counts only when playback has been requested; READY and ENDED never show loading, and an
 * inactive caller always gets false.
 */
private fun Player.shouldShowVideoLoading(active: Boolean, playbackState: Int = this.playbackState): Boolean {
    if (!active) return false
    return when (playbackState) {
        Player.STATE_BUFFERING -> true
        Player.STATE_IDLE -> playWhenReady
        else -> false
    }
}

private val VideoLoadingGray = Color(0xFFE5E5E5)
private const val VideoLoadingSegmentCount = 12
