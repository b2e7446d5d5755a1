/*
 * Builds the refund progress card of an order detail screen and the timeline entries it shows.
 * OrderRefundProgressCard picks a title, starts a minute ticker when a countdown is needed, and
 * passes the order, the entries from refundProgressItems, the raw refund reason and the current
 * time to RefundProgressSection. Thumbnails in the claim-rules strip share one MutableIntState
 * with closeRefundClaimMediaPreview: a tap stores the thumbnail's index there and closing stores
 * -1. The two trailing helpers adjust or flag timeline bodies by entry type and refund_status.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundTimelineItem
import com.telrelia.app.media.DetailMediaPreviewItem
import com.telrelia.app.ui.components.MediaCover
import java.util.Locale

// Thumbnail strip of the claim-rules card; tapping a thumbnail opens the preview at its index.
@Composable
private fun FlowRowScope.RefundClaimMediaThumbnails(
    list: List<DetailMediaPreviewItem>,
    previewIndex: MutableIntState
) {
    // The stored index is the position in list, so the preview has to use the same list in the
    // same order.
    list.forEachIndexed { index, item ->
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF0F0F0))
                .clickable(onClick = remember(index) { { previewIndex.intValue = index } })
        ) {
            when (item) {
                is DetailMediaPreviewItem.Image -> MediaCover(
                    item.display,
                    Modifier.fillMaxSize(),
                    false
                )
                is DetailMediaPreviewItem.Video -> MediaCover(
                    item.poster ?: item.url,
                    Modifier.fillMaxSize(),
                    isVideo = true,
                    // Without a poster the cover is taken from the video itself.
                    useVideoFrame = item.poster.isNullOrBlank(),
                    showPlayIcon = true
                )
            }
        }
    }
}

// Closes the claim-rules media preview.
private fun closeRefundClaimMediaPreview(previewIndex: MutableIntState) {
    // -1 means no preview is open; taps only ever store indices from 0 up.
    previewIndex.intValue = -1
}

/**
 * Shows the refund progress card, titled by whether orderInPlatformRefund holds.
 */
@Composable
private fun OrderRefundProgressCard(data: TradeOrderData) {
    val title = if (orderInPlatformRefund(data)) "\u53cc\u65b9\u4e3e\u8bc1\u53ca\u8fdb\u5ea6" else "\u8fdb\u5ea6\u8be6\u60c5"
    // The ticker runs only while orderNeedsRefundCountdown is true; nowMs goes to the section so
    // countdown text recomposes on each tick.
    val nowMs = rememberMinuteTicker(orderNeedsRefundCountdown(data), refundCountdownIntervalMs(data))
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Text(
            text = title,
            color = Color(0xFF1D232F),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(12.dp))
        RefundProgressSection(data, refundProgressItems(data), data.refund_reason, nowMs)
    }
}

// Uses the server timeline when present; otherwise builds one from the evidences followed by the request entry.
private fun refundProgressItems(order: TradeOrderData): List<TradeRefundTimelineItem> {
    // A server timeline is returned exactly as sent, and the packed reason is then never parsed.
    if (order.refund_timeline.isNotEmpty()) {
        return order.refund_timeline
    }
    val reason = parsePackedRefundReason(order.refund_reason)
    // Non-empty refund_images win; media packed in the reason is used only when that list is
    // empty.
    val media = order.refund_images.ifEmpty { reason.mediaUrls }
    // This check searches the raw refund_reason, not the parsed display text.
    val byService = order.refund_reason.contains("\u5ba2\u670d\u4ee3\u53d1\u8d77")
    val request = TradeRefundTimelineItem(
        "request",
        if (byService) "\u5ba2\u670d\u4ee3\u53d1\u8d77\u9000\u6b3e" else "\u4e70\u5bb6\u5df2\u53d1\u8d77\u4e86\u9000\u6b3e\u7533\u8bf7",
        reason.displayText,
        media,
        if (byService) 3 else 1,
        order.refund_requested_at ?: order.updated_at ?: order.created_at
    )
    val evidences = order.refund_evidences.map { evidence ->
        val roleText = evidence.role_text.ifBlank { if (evidence.role == 2) "\u5356\u5bb6" else "\u4e70\u5bb6" }
        TradeRefundTimelineItem(
            "evidence",
            roleText + "\u8865\u5145\u4e86\u51ed\u8bc1",
            evidence.content,
            evidence.images,
            evidence.role,
            evidence.created_at
        )
    }
    // Evidences come first and the request last, so two evidences give [e1, e2, request].
    return evidences + request
}

// Replaces a premature "refunded" body on agreement entries with a text matching the current refund status.
private fun sanitizeRefundTimelineBody(order: TradeOrderData, type: String, body: String): String {
    // Trimming and lowercasing make " Seller_Agreed " match as well.
    val normalized = type.trim().lowercase(Locale.ROOT)
    if (normalized != "seller_agreed" && normalized != "platform_approved") {
        return body
    }
    // Status 3 keeps the body; otherwise a body with this prefix becomes a status text: 6 and 2
    // get their own, any other status gets "".
    if (order.refund_status != 3 && body.trim().startsWith("\u5df2\u9000\u6b3e")) {
        return when (order.refund_status) {
            6 -> "\u5f85\u5356\u5bb6\u786e\u8ba4\u6536\u5230\u9000\u8d27\u540e\u6253\u6b3e"
            2 -> "\u9000\u6b3e\u5904\u7406\u4e2d\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85"
            else -> ""
        }
    }
    return body
}

/**
 * Unknown types answer true for any body that looks like a window hint; known types need their
 * status, so "rights_waiting" gives true at 5 and false at 6.
 */
private fun shouldLiveReplaceRefundHint(order: TradeOrderData, type: String, body: String): Boolean {
    if (!looksLikeRefundWindowHint(body)) {
        return false
    }
    return when (type.trim().lowercase(Locale.ROOT)) {
        "platform_handling" -> order.refund_status == 2
        "rights_waiting" -> order.refund_status == 5
        "wait_seller_return" -> order.refund_status == 6
        else -> true
    }
}
