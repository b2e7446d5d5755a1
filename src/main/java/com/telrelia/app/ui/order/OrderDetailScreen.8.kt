/*
 * Draws the main card of an order detail view from one TradeOrderData: a company header, a
 * tappable snapshot row, then label and value lines for price, quantity, parties, order number and
 * money. The caller passes callbacks for opening the company and the info item, and row taps go
 * through openOrderInfo. Which money lines appear depends on the amounts and on the status read
 * through TradeOrderStatus.from. showRefundProgress turns off the refund progress line.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeOrderStatus

@Composable
fun OrderDetailMainCard(
    data: TradeOrderData,
    onOpenCompany: (Int) -> Unit,
    onOpenInfo: (Int) -> Unit,
    /** 为 false 时不显示「退款进度」 */
    showRefundProgress: Boolean = true
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(14.dp)
    ) {
        // The header gets the whole company value together with the caller's onOpenCompany
        // callback.
        OrderCompanyHeader(data.company, onOpenCompany)
        // 供需信息行：info_id 有效时可点击
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = data.info_id > 0) { openOrderInfo(data, onOpenInfo) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            OrderSnapshotCover(
                coverUrl = data.cover_url,
                expired = !data.info_available,
                size = 72.dp
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = data.title.ifBlank { "供求信息" },
                fontSize = 15.sp,
                color = Color(0xFF1D232F),
                modifier = Modifier.weight(1f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.height(12.dp))
        // Only price_type 1 is labelled as a deposit; any other value, 0 included, shows the
        // transaction price label.
        val priceLabel = if (data.price_type == 1) "订金" else "成交价"
        InfoLine(priceLabel, "¥${formatOrderPrice(data.price)}")
        InfoLine("数量", "${trimQty(data.quantity)} 吨")
        InfoLine("质量", data.quality.ifBlank { "—" })
        InfoLine("配送方式", orderDeliveryLabel(data))
        // A blank party name falls back to that party's numeric id.
        InfoLine("买方", data.buyer_name.ifBlank { data.buyer_id.toString() })
        InfoLine("卖方", data.seller_name.ifBlank { data.seller_id.toString() })
        OrderNoRow(data)
        if (data.plate_no.isNotBlank()) {
            InfoLine("车牌号", data.plate_no)
        }
        val st = TradeOrderStatus.from(data.status)
        // Custody and remaining amounts need a positive paid amount and a non-final status; for
        // example, paid 500.0 with status COMPLETED hides both lines.
        val showCustodyAndRemaining = data.paid_amount > 0.0 &&
            st != TradeOrderStatus.COMPLETED &&
            st != TradeOrderStatus.CANCELLED &&
            st != TradeOrderStatus.REFUNDED
        if (showCustodyAndRemaining) {
            InfoLine("已托管", "¥${formatOrderMoney(data.paid_amount)}")
        }
        if (data.refund_amount > 0.0) {
            InfoLine(
                "已退款",
                "¥${formatOrderMoney(data.refund_amount)}",
                valueColor = Color(0xFFE54545)
            )
        }
        if (data.pending_refund_amount > 0.0) {
            InfoLine(
                "待确认退款",
                "¥${formatOrderMoney(data.pending_refund_amount)}",
                valueColor = Color(0xFFE54545)
            )
        }
        if (showRefundProgress) {
            // refund_status_text wins when it is not blank. Otherwise status_text is used, but
            // only for the refund-requested or refunded codes. Any other status gives an empty
            // string, so the line is skipped.
            val refundProgress = data.refund_status_text.trim().ifBlank {
                when (data.status) {
                    TradeOrderStatus.REFUND_REQUESTED.code,
                    TradeOrderStatus.REFUNDED.code -> data.status_text.trim()
                    else -> ""
                }
            }
            if (refundProgress.isNotBlank()) {
                InfoLine("退款进度", refundProgress, valueColor = Color(0xFFE54545))
            }
        }
        // Uses the same condition as the custody line, but is drawn last, after the refund lines.
        if (showCustodyAndRemaining) {
            InfoLine("剩余结算", "¥${formatOrderMoney(data.remaining_amount)}")
        }
    }
}
