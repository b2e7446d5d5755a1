/*
 * Renders the refund-rules block of an order screen and picks one of two layouts. Orders judged to
 * be in platform refund get the claim-rules card, and all others get a plain rules card with a
 * trade-guide link and an entry row. Both layouts set one shared rulesOpen flag that shows the
 * rules sheet.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.TradeOrderData

// onAction receives 5 for the trade guide link and 6 after the rules sheet is confirmed.
@Composable
private fun OrderRefundRulesCard(
    trade: TradeOrderData,
    onAction: (Int) -> Unit,
) {
    // Held only in this composable's state, so closing the sheet never notifies the caller.
    var rulesOpen by remember { mutableStateOf(false) }
    val inPlatform = trade.orderInPlatformRefund()

    if (inPlatform) {
        OrderRefundClaimRulesCard(refundMyClaim(trade)) { rulesOpen = true }
    } else {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Text("退款规则", color = Color(0xFF1D232F), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        val ruleHint = buildAnnotatedString {
            append("默认不支持无理由退，商品存在实质问题可退")
            append(" ")
            pushStyle(SpanStyle(color = Color(0xFF3B7CFF)))
            append("查看交易指南")
            pop()
        }
        // The click covers the whole hint, not just the blue span.
        Text(
            ruleHint,
            color = Color(0xFF999999),
            fontSize = 13.sp,
            lineHeight = 20.sp,
            modifier = Modifier.clickable { onAction(5) },
        )
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))
        OrderRefundRulesEntryRow { rulesOpen = true }
    }
    }

    // Drawn after either card, so the sheet opens the same way from both layouts.
    if (rulesOpen) {
        OrderRefundRulesSheet(
            { rulesOpen = false },
            {
                // Closes the sheet before reporting 6, so the confirm happens only once per
                // opening.
                rulesOpen = false
                onAction(6)
            },
        )
    }
}

private fun TradeOrderData.orderInPlatformRefund(): Boolean {
    val st = refund_status ?: return false
    // Statuses 2, 5, 6 and 7 always count, and only 3 and 4 go on to the checks below.
    if (st == 2 || st == 5 || st == 6 || st == 7) return true
    if (st != 3 && st != 4) return false
    if (!refund_intervened_at.isNullOrBlank()) return true
    // A timeline entry of type "rights", in any letter case, is enough.
    if (refund_timeline.any { it.type.equals("rights", ignoreCase = true) }) return true
    if (refunds.isEmpty()) return false
    return refunds.any { r ->
        if (refund_id != 0L && r.refund_id != refund_id) return@any false
        !r.intervened_at.isNullOrBlank() || r.intervene_reason.isNotBlank()
    }
}
