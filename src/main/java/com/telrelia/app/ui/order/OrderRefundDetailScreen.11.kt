/*
 * Lays out each media item of a refund entry as a 72dp rounded, tappable thumbnail in the
 * enclosing flow row, which wraps them across lines. Taps only write an index into the caller's
 * shared MutableIntState, leaving the caller to observe it and open a preview.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telrelia.app.media.DetailMediaPreviewItem
import com.telrelia.app.ui.components.MediaCover

// Thumbnails of a refund timeline entry's media; tapping one stores its index in previewIndex.
@Composable
private fun FlowRowScope.MediaStrip(
    items: List<DetailMediaPreviewItem>,
    previewIndex: MutableIntState,
) {
    // The stored index is the item's position in this list, so the observer must resolve it
    // against the same list in the same order.
    items.forEachIndexed { index, it ->
        Box(
            modifier =
                Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF0F0F0))
                    .clickable { previewIndex.intValue = index },
            contentAlignment = Alignment.TopStart,
        ) {
            when (it) {
                is DetailMediaPreviewItem.Image -> {
                    // Images use their display URL as the cover.
                    MediaCover(
                        imageUrl = it.display,
                        modifier = Modifier.fillMaxSize(),
                        false,
                    )
                }

                is DetailMediaPreviewItem.Video -> {
                    // A null poster falls back to the video URL. A blank poster is still passed as
                    // the URL, while the placeholder flag turns on for both null and blank
                    // posters.
                    MediaCover(
                        imageUrl = it.poster ?: it.url,
                        modifier = Modifier.fillMaxSize(),
                        isVideo = true,
                        useSocialMediaPlaceholder = it.poster.isNullOrBlank(),
                        showVideoBadge = true,
                    )
                }
            }
        }
    }
}
