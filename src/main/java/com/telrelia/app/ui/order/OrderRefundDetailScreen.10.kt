/*
 * Draws one entry of a refund timeline: a dot on a vertical rail, a title with its time, an
 * optional body text and a row of media thumbnails that can open a fullscreen preview. The body
 * comes from the item's content, or from contentOverride when that is not blank. For request and
 * update entries this text is first parsed as a packed refund reason, then sanitized, and it may
 * be swapped for a live hint built from liveTime. The previewIndex state links the thumbnails to
 * the fullscreen preview, and -1 means no preview is open. The small top-level helpers read and
 * write a Boolean MutableState for opening and closing the refund progress view.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundTimelineItem
import com.telrelia.app.ui.components.MediaFullscreenPreview

/**
 * Both openRefundProgress and closeRefundProgress write the flag through this one setter.
 */
private fun setRefundProgressOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun closeRefundProgress(state: MutableState<Boolean>) = setRefundProgressOpen(state, false)

@Composable
private fun RefundTimelineRow(
    data: TradeOrderData,
    item: TradeRefundTimelineItem,
    selected: Boolean,
    isLast: Boolean,
    contentOverride: String = "",
    liveTime: Long,
) {
    val activeColor = Color(0xFFFF6A00)
    val lineColor = Color(0xFFE8E8E8)
    // This is re-parsed only when the type, override or content changes. Only the exact type
    // "request" or "update" in any letter case is parsed. A blank override falls back to
    // item.content.
    val refundReason = remember(item.type, contentOverride, item.content) {
        if (item.type == "request" || item.type.equals("update", ignoreCase = true)) {
            parsePackedRefundReason(contentOverride.ifBlank { item.content })
        } else {
            null
        }
    }
    // If parsing gave null or blank display text, the raw item.content is shown instead.
    val displayBody = refundReason?.displayText?.takeIf { it.isNotBlank() } ?: item.content
    val rawBody = sanitizeRefundTimelineBody(data, item.type, displayBody)
    // This is not remembered, so the hint is rebuilt on each recomposition and follows the current
    // liveTime.
    val body = if (shouldLiveReplaceRefundHint(data, item.type, rawBody)) {
        refundLiveHint(data, liveTime)
    } else {
        rawBody
    }
    // Item images come first, then parsed URLs. All are trimmed, blanks are dropped and the first
    // copy of each is kept, so ["a ", "b"] plus ["a"] gives ["a", "b"].
    val mediaUrls = remember(item.images, refundReason?.mediaUrls) {
        (item.images + refundReason?.mediaUrls.orEmpty())
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }
    val previewItems = remember(mediaUrls) {
        // URLs for which refundMediaPreviewItem returns null are dropped, so this list can be
        // shorter than mediaUrls.
        mediaUrls.mapNotNull { refundMediaPreviewItem(it) }
    }
    // Keyed on title and time, so a different entry placed in this slot starts with the preview
    // closed.
    val previewIndex = remember(item.title, item.at) { mutableIntStateOf(-1) }
    val timeText = formatRefundTimelineTime(item.at).ifBlank { formatBillTime(item.at) }
    val titleColor = when {
        selected -> activeColor
        else -> Color(0xFF1D232F)
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        // The last entry draws no connector, so the rail stops at its dot.
        if (!isLast) {
            // Vertical connector line down to the next timeline entry.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .padding(start = 8.dp, top = 14.dp),
            ) {
                // Start 8dp plus width 2dp spans 8 to 10dp, which centres the line on the 9dp
                // middle of the 18dp dot column. Top 14dp starts it just inside the dot, which
                // spans 5 to 15dp.
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .fillMaxHeight()
                        .background(lineColor),
                )
            }
        }

        Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            Box(
                modifier = Modifier.width(18.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                // A selected entry gets a filled orange dot, and every other entry gets a white
                // dot with an orange ring.
                Box(
                    modifier = Modifier
                        .padding(top = 5.dp)
                        .size(10.dp)
                        .clip(CircleShape)
                        .then(
                            if (selected) {
                                Modifier.background(activeColor)
                            } else {
                                Modifier
                                    .border(1.5.dp, activeColor, CircleShape)
                                    .background(Color.White)
                            },
                        ),
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp, bottom = if (isLast) 4.dp else 16.dp),
            ) {
                Text(
                    text = buildAnnotatedString {
                        withStyle(
                            SpanStyle(
                                color = titleColor,
                                fontSize = 15.sp,
                                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                            ),
                        ) {
                            append(item.title)
                        }
                        // The grey time and its leading space are appended only when a time string
                        // exists.
                        if (!timeText.isNullOrBlank()) {
                            append(" ")
                            withStyle(
                                SpanStyle(
                                    color = Color(0xFF999999),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Normal,
                                ),
                            ) {
                                append(timeText)
                            }
                        }
                    },
                )
                if (!body.isNullOrBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        body,
                        color = Color(0xFF888888),
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
                if (previewItems.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The thumbnails share previewIndex, which is how a tap can open the
                        // preview below.
                        refundTimelineFlowContent(previewItems, previewIndex, this)
                    }
                }
            }
        }
    }
    val currentPreviewIndex = refundTimelineIndex(previewIndex)
    // The non-empty check keeps lastIndex at 0 or more, so the coerceIn range below is valid.
    if (currentPreviewIndex >= 0 && previewItems.isNotEmpty()) {
        MediaFullscreenPreview(
            previewItems,
            currentPreviewIndex.coerceIn(0, previewItems.lastIndex),
            { resetRefundTimelineIndex(previewIndex) },
        )
    }
}

/**
 * This reads the same flag that openRefundProgress and closeRefundProgress set.
 */
private fun isRefundProgressOpen(state: MutableState<Boolean>) = state.value

private fun openRefundProgress(state: MutableState<Boolean>) = setRefundProgressOpen(state, true)
