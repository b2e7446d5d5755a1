/*
 * Draws the round play badge shown on video items. The public composable turns the chosen size
 * variant into two diameters, one for the circle and one for the icon, and hands them to a private
 * composable that paints the circle and centres the icon in it.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 视频播放按钮徽章：半透明灰色圆形背景上的白色播放图标。
 *
 * 三种尺寸：
 * - [PlayBadgeSize.Normal]: 32dp + 18dp图标
 * - [PlayBadgeSize.List]: 26dp + 14dp图标
 * - [PlayBadgeSize.Compact]: 16dp + 10dp图标
 */
@Composable
fun VideoPlayBadge(size: PlayBadgeSize = PlayBadgeSize.Normal) {
    // Each variant keeps the icon a little over half the circle's diameter; for example, Normal
    // puts an 18dp icon inside a 32dp circle.
    val boxSize = when (size) {
        PlayBadgeSize.Normal -> 32.dp
        PlayBadgeSize.List -> 26.dp
        PlayBadgeSize.Compact -> 16.dp
    }
    val iconSize = when (size) {
        PlayBadgeSize.Normal -> 18.dp
        PlayBadgeSize.List -> 14.dp
        PlayBadgeSize.Compact -> 10.dp
    }
    PlayBadgeBox(boxSize, iconSize)
}

@Composable
private fun PlayBadgeBox(boxSize: Dp, iconSize: Dp) {
    // The size modifier comes before background, so the circle fills exactly boxSize.
    Box(
        modifier = Modifier
            .size(boxSize)
            .background(
                Color(0xD9666666), // Gray with ~85% alpha
                shape = CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A null contentDescription makes accessibility services treat the icon as decorative.
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = Color.White,
        )
    }
}
