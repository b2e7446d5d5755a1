/*
 * Draws a horizontal row of fixed-height media boxes with rounded corners, one per cell, picking
 * an image loader or a video cover by cell type. The scroll offset lives in remembered state that
 * a keyed effect resets, and all taps go back to the caller through the two callbacks.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telrelia.app.ui.components.MediaCover

/**
 * 横向媒体条：图片按 Crop 铺满单元格，视频以海报封面加播放标记显示。点图回调图序号、点视频回调
 * [onVideoClick]。单张时铺满容器宽；多张时固定 214dp 宽并可横向滚动；[key] 变化时滚回起点。
 */
@Composable
fun CompanyMediaStrip(
    cells: List<CompanyMediaCell>,
    modifier: Modifier = Modifier,
    cellHeight: Dp = 120.dp,
    key: Any? = null,
    onImageClick: (imageIndex: Int) -> Unit = {},
    onVideoClick: () -> Unit = {},
) {
    // An empty list emits nothing, so no blank row or spacing takes up room.
    if (cells.isEmpty()) return
    // 单张时铺满容器不留白；多张为固定宽 214dp。
    val itemModifier = if (cells.size == 1) {
        // The width choice is made once and reused by every cell, so all cells in a strip share
        // the same width rule.
        Modifier.fillMaxWidth()
    } else {
        Modifier.width(214.dp)
    }
    // Remembered across recompositions, so the offset survives until the key changes.
    val scrollState = rememberScrollState()
    // Runs on first composition and again whenever key changes; a null key that stays null scrolls
    // to 0 only once.
    LaunchedEffect(key) { scrollState.scrollTo(0) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (cells.size > 1) Modifier.horizontalScroll(scrollState) else Modifier),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Cells keep list order with 8dp gaps; images report cell.index, not their position here,
        // so interleaved videos do not shift image numbering.
        cells.forEach { cell ->
            when (cell) {
                is CompanyMediaCell.Image -> {
                    // Clip comes before clickable so the press ripple stays inside the 6dp
                    // corners.
                    Box(
                        modifier = itemModifier
                            .height(cellHeight)
                            .clip(RoundedCornerShape(6.dp))
                            .clickable { onImageClick(cell.index) },
                    ) {
                        AsyncImage(
                            model = cell.url,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                is CompanyMediaCell.Video -> {
                    // poster 为空时退回视频 URL 作为封面来源。
                    val coverSrc = if (cell.poster.isBlank()) cell.url else cell.poster
                    Box(
                        modifier = itemModifier
                            .height(cellHeight)
                            .clip(RoundedCornerShape(6.dp))
                            .clickable(onClick = onVideoClick),
                    ) {
                        // Blank poster: cover source is the video URL, decoded as a frame; with a
                        // poster the image is loaded, and a failed load falls back to the video.
                        MediaCover(
                            url = coverSrc,
                            modifier = Modifier.fillMaxSize(),
                            showPlayBadge = true,
                            allowImage = cell.poster.isBlank(),
                            isVideo = true,
                            poster = cell.url,
                        )
                    }
                }
            }
        }
    }
}
