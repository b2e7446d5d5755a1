/*
 * Renders the status banner on an order's detail page. Helper predicates decide whether a refund
 * countdown or a self-action countdown applies, and a ticker at the matching interval supplies the
 * current time. The banner then shows the refund-handling countdown, a self-action hint, or
 * nothing.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.TradeOrderData

// Draws the status banner at the top of an order's detail page,
// choosing between a refund countdown line and a self-action hint line.
@Composable
private fun OrderDetailStatusBanner(
    data: TradeOrderData,
    isCustomer: Boolean,
) {
    val selfActionCountdown = orderNeedsSelfActionCountdown(data)
    val refundCountdown = orderNeedsRefundCountdown(data)
    // When both countdowns apply, the refund interval wins. Otherwise the tick is one minute, even
    // when no countdown is running.
    val tickerMs = when {
        refundCountdown -> refundCountdownIntervalMs(data)
        selfActionCountdown -> 60_000L
        else -> 60_000L
    }
    // The ticker is off when neither countdown applies. Its nowMs value feeds both time checks
    // below.
    val nowMs = rememberMinuteTicker(enabled = refundCountdown || selfActionCountdown, intervalMs = tickerMs)
    val showRefundCountdown = refundCountdown && data.refund_status != 4
    if (showRefundCountdown && !refundRejectTimedOut(data, nowMs)) {
        RefundHandleCountdownText(
            data = data,
            modifier = Modifier
                .fillMaxWidth()
                .background(headerCream)
                .padding(start = 16.dp, top = 2.dp, end = 16.dp, bottom = 10.dp),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color(0xFFE54545),
            align = TextAlign.Center,
        )
        // Returning here keeps the hint text from also drawing under the refund line.
        return
    }
    // A null hint means no banner is drawn at all.
    val countdownText = orderSelfActionHint(data, isCustomer, nowMs) ?: return
    Text(
        text = countdownText,
        modifier = Modifier
            .fillMaxWidth()
            .background(headerCream)
            .padding(start = 16.dp, top = 2.dp, end = 16.dp, bottom = 10.dp),
        color = Color(0xFFE54545),
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}
