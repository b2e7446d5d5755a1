/*
 * Lays out a fixed-width grey label beside a value that takes the rest of the row, turns a raw
 * refund attachment string into a video or image preview item, and wraps state writes and one
 * state read in named functions. Preview building trims the input, resolves it once, then picks
 * the item kind from both the raw and resolved forms. The setters share no state of their own;
 * each writes only the state object it is given.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundListItem
import com.telrelia.app.media.DetailMediaPreviewItem
import com.telrelia.app.media.isVideoLikeUrl
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.media.toListCoverUrl
import com.telrelia.app.media.toPreviewImageUrl

// A single-line label and value row, the media preview resolver for refunds, and small
// state setter helpers used by the order detail screen.

@Composable
private fun InfoLine(
    label: String,
    value: String,
    valueColor: Color = Color(0xFF1D232F)
) {
    // Top alignment keeps a value that wraps onto several lines level with the first line of its
    // label.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The fixed 88dp width lines values up in one column across rows; a longer label wraps
        // inside it.
        Text(
            text = label,
            modifier = Modifier.width(88.dp),
            color = Color(0xFF999999),
            fontSize = 15.sp
        )

        // weight(1f) gives the value all width left after the label.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = valueColor,
            fontSize = 15.sp
        )
    }
}

/**
 * Blank or whitespace-only input yields null, so callers can drop empty entries.
 */
internal fun refundMediaPreviewItem(raw: String): DetailMediaPreviewItem? {
    val normalizedRaw = raw.trim()
    if (normalizedRaw.isBlank()) return null
    // Fall back to the raw value whenever a resolver yields a blank URL
    val resolved = resolveMediaUrl(normalizedRaw).ifBlank { normalizedRaw }
    // Both forms are checked because resolving can change the string; a match on either gives a
    // Video with the resolved URL and a null second argument.
    return if (isVideoLikeUrl(normalizedRaw) || isVideoLikeUrl(resolved)) {
        DetailMediaPreviewItem.Video(resolved, null)
    } else {
        // Since resolved is never blank here, cover and preview URLs are never blank either.
        val imageCover = toListCoverUrl(normalizedRaw).ifBlank { resolved }
        val imagePreview = toPreviewImageUrl(normalizedRaw).ifBlank { resolved }
        DetailMediaPreviewItem.Image(
            coverUrl = imageCover,
            previewUrl = imagePreview
        )
    }
}

/**
 * Writing a MutableState value makes composables that read it recompose.
 */
private fun setStringState39(state: MutableState<String>, s: String) { state.value = s }

private fun setTradeOrderDataState42(state: MutableState<TradeOrderData?>, s: TradeOrderData?) { state.value = s }

internal fun setStringState46(state: MutableState<String>, s: String) { state.value = s }

private fun setTradeOrderDataState92(state: MutableState<TradeOrderData?>, s: TradeOrderData?) { state.value = s }

private fun setRefundListState95(state: MutableState<List<TradeRefundListItem>>, s: List<TradeRefundListItem>) { state.value = s }

private fun setSuspendLoaderState104(state: MutableState<(suspend () -> TradeOrderData?)?>, s: (suspend () -> TradeOrderData?)?) { state.value = s }

private fun setStringState107(state: MutableState<String?>, s: String?) { state.value = s }

private fun setOrderActionState110(state: MutableState<((TradeOrderData) -> Unit)?>, s: ((TradeOrderData) -> Unit)?) { state.value = s }

/**
 * Reading value during composition subscribes the caller to later changes.
 */
private fun readIntState111(state: State<Int>): Int = state.value

/**
 * Passes both arguments unchanged to orderOpenInfo.
 */
internal fun orderOpenInfoFromMainCard258(item: TradeOrderData, onOpenInfo: (Int) -> Unit) { orderOpenInfo(item, onOpenInfo) }
