/*
 * Renders a white card that summarizes a refund on a trade order: a tappable header with cover,
 * title and price, then a key-value detail block that the user can collapse or expand. All values
 * are derived from one TradeOrderData instance at composition time. Only the expanded flag is held
 * as local Compose state.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.TradeOrderData
import kotlin.math.abs

/**
 * Builds the refund card; onInfoClick receives data.info_id only when that id is positive, and
 * every derived value is recomputed on each recomposition except refundReason.
 */
@Composable
private fun OrderRefundInfoCard(data: TradeOrderData, onInfoClick: (Int) -> Unit) {
    val context = LocalContext.current
    // Plain remember without rememberSaveable, so the card starts expanded again when it leaves
    // and re-enters composition, though not on recomposition.
    var expanded by remember { mutableStateOf(true) }
    // Keyed on refund_reason, so the header split is redone only when the reason text changes;
    // only the second part of the pair is shown.
    val refundReason = remember(data.refund_reason) {
        refundReasonHeader(data.refund_reason).second
    }
    val payableAmount = refundPayableAmount(data)
    val requestedAmount = refundRequestedAmount(data)
    // Show the originally requested amount only when it differs from the payable one
    val hasRequestedDiff =
        requestedAmount > 0.0 && abs(requestedAmount - payableAmount) > 0.009
    val refundApplyTimeStr = formatRefundApplyTime(data.refund_requested_at)
    // Falls back to the numeric refund_id when refund_no is blank; an id of zero or less yields an
    // empty string, which hides the copy row further down.
    val refundNo = data.refund_no.ifBlank {
        if (data.refund_id > 0) data.refund_id.toString() else ""
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = data.info_id > 0) { onInfoClick(data.info_id) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            OrderSnapshotCover(
                url = data.cover_url,
                mosaic = !data.info_available,
                sizeDp = 52.dp
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = data.title.ifBlank { "供求信息" },
                    color = Color(0xFF1D232F),
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "¥${formatOrderPrice(data.price)}",
                    color = Color(0xFF111111),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // Only the detail rows collapse; the header row above and the toggle row below are always
        // drawn.
        if (expanded) {
            HorizontalDivider(
                modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
                color = Color(0xFFF2F2F2)
            )
            RefundInfoKv(label = "退款类型", value = "退款")
            if (refundReason.isNotBlank()) {
                RefundInfoKv(label = "退款原因", value = refundReason)
            }
            // A payable amount of zero or less hides this row entirely instead of showing ¥0.
            if (payableAmount > 0.0) {
                RefundInfoKv(
                    label = "退款金额",
                    value = "¥${formatOrderMoney(payableAmount)}",
                    valueColor = Color(0xFFFF6A00)
                )
            }
            // For example, payable 100.00 and requested 120.00 differ by 20, so both rows appear;
            // requested 100.004 differs by 0.004, under the 0.009 tolerance, so it is treated as
            // equal.
            if (hasRequestedDiff) {
                RefundInfoKv(
                    label = "原申请金额",
                    value = "¥${formatOrderMoney(requestedAmount)}",
                    valueColor = Color(0xFF5A6575)
                )
            }
            if (refundApplyTimeStr.isNotBlank()) {
                RefundInfoKv(label = "申请时间", value = refundApplyTimeStr)
            }
            if (refundNo.isNotBlank()) {
                // The copy action uses the context captured at the top of the card.
                RefundInfoNoRow(refundNo) {
                    copyTextToClipboard(context, "退款单号", refundNo)
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(top = 10.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same label doubles as the icon's content description, so accessibility text
            // follows the current state.
            val toggleText = if (expanded) "收起信息" else "展开信息"
            Text(
                text = toggleText,
                color = Color(0xFFB8B8B8),
                fontSize = 13.sp
            )
            Icon(
                imageVector = if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = toggleText,
                modifier = Modifier.size(18.dp),
                tint = Color(0xFFB8B8B8)
            )
        }
    }
}
