/*
 * Renders a refund claim card: the claim's images are turned into preview items, shown as a
 * wrapping grid of 56dp thumbnails under the reason and amount text, followed by a divider and a
 * rules notice that calls openRules when tapped. One remembered integer holds both whether the
 * fullscreen preview is open and which item it shows. A tap on a thumbnail stores that thumbnail's
 * position, the preview is composed after the Column, and dismissing it sets the integer back to
 * -1. The thumbnails and the preview read the same claimMedia list, so a stored position points to
 * the same item in both.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telrelia.app.ui.components.MediaFullscreenPreview

// Card with the user's own refund claim, its attached evidence media and the platform rules notice.
@Composable
private fun OrderRefundClaimRulesCard(claim: RefundMyClaim, openRules: () -> Unit) {
    val orderOrange = OrderOrange
    // mapNotNull drops every image that refundMediaPreviewItem turns into null, so positions count
    // within claimMedia, not claim.images. The list is rebuilt only when claim.images changes.
    val claimMedia = remember(claim.images) { claim.images.mapNotNull { img -> refundMediaPreviewItem(img) } }
    // -1 means closed, and any value of 0 or more opens the preview at that item. The state has no
    // remember key, so it outlives changes to claim and can point past the end of a shorter list.
    val claimPreviewIndex = remember { mutableIntStateOf(-1) }
    Column(modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = "我的维权主张", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF1D232F))
        // The 10dp top gap appears only when at least one of the two text lines will be drawn.
        if (claim.reason.isNotBlank() || claim.amountText.isNotBlank()) {
            Spacer(modifier = Modifier.height(10.dp))
            if (claim.reason.isNotBlank()) {
                Text(text = claim.reason, fontSize = 14.sp, color = Color(0xFF1D232F), lineHeight = 22.sp)
            }
            if (claim.amountText.isNotBlank()) {
                // The 4dp gap goes only between reason and amount, so a lone amount line sits
                // right under the 10dp gap.
                if (claim.reason.isNotBlank()) Spacer(modifier = Modifier.height(4.dp))
                Text(text = claim.amountText, fontSize = 14.sp, color = orderOrange, lineHeight = 22.sp)
            }
        }
        if (claimMedia.isNotEmpty()) {
            Spacer(modifier = Modifier.height(10.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each tile stores its own index i. A video gets a dark tile with a play icon, and
                // no image is loaded for it.
                claimMedia.forEachIndexed { i, preview ->
                    if (preview.isVideo) {
                        Box(
                            modifier = Modifier
                                .size(56.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFF333741))
                                .clickable { claimPreviewIndex.intValue = i },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(imageVector = Icons.Default.PlayArrow, contentDescription = "播放", tint = Color.White, modifier = Modifier.size(32.dp))
                        }
                    } else {
                        AsyncImage(
                            model = preview.path,
                            contentDescription = null,
                            modifier = Modifier
                                .size(56.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFFF5F6F7))
                                .clickable { claimPreviewIndex.intValue = i },
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }
        }
        // The divider and the notice are always drawn, even for a claim with no text and no media.
        Spacer(modifier = Modifier.height(12.dp))
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))
        Spacer(modifier = Modifier.height(12.dp))
        // The whole text is clickable, not only the blue rules span.
        Text(
            text = buildAnnotatedString {
                append("① 客服依据双方证据及")
                withStyle(SpanStyle(color = Color(0xFF576B95))) {
                    append("《平台处理规则》")
                }
                append("判责，不偏向任何一方")
            },
            fontSize = 13.sp,
            color = Color(0xFF999999),
            lineHeight = 20.sp,
            modifier = Modifier.clickable { openRules() }
        )
    }
    val claimPreviewState = claimPreviewIndex.intValue
    // Both checks are needed. If the list shrinks from 4 items to 2 while the index is 3, coerceIn
    // opens item 1. If the list becomes empty, nothing is shown, but the stored index stays where
    // it was.
    if (claimPreviewState >= 0 && claimMedia.isNotEmpty()) {
        MediaFullscreenPreview(
            items = claimMedia,
            initialIndex = claimPreviewState.coerceIn(0, claimMedia.lastIndex),
            onDismiss = { claimPreviewIndex.intValue = -1 }
        )
    }
}
