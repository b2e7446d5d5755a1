/*
 * Builds the header block of a refund detail view from one TradeOrderData record. The title comes
 * from refund_status, the viewer's role and refund_timeline events. Below it goes at most one grey
 * line: a fixed or timeline-supplied note, or else the parsed reason. A countdown is added while
 * the refund is in its countdown phase. A minute ticker feeds the reject-timeout check, so the
 * title can change as time passes.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.TradeOrderData

// This part of the file holds the refund hero block: it works out the status line,
// the secondary line and the reason line from the refund data, then draws them.
@Composable
private fun OrderRefundHero(data: TradeOrderData) {
    val needsCd = orderNeedsRefundCountdown(data)
    // The ticker runs only when orderNeedsRefundCountdown is true. Its value is passed as the
    // current time to refundRejectTimedOut.
    val heroNowMs = rememberMinuteTicker(
        needsCd,
        refundCountdownIntervalMs(data),
    )
    val rejectTimedOut = refundRejectTimedOut(data, heroNowMs)
    // Both conditions are required, so status 4 with a blank reject_reason still shows the refund
    // reason and the 退款原因 label.
    val hasReject = data.refund_status == 4 && data.reject_reason.isNotBlank()
    // Images from the record replace those parsed from the packed text only when the list is
    // non-empty.
    val reasonBlock = remember(
        data.refund_reason,
        data.refund_images,
        data.reject_reason,
        data.reject_images,
        hasReject,
    ) {
        val raw = if (hasReject) data.reject_reason else data.refund_reason
        val imgs = if (hasReject) data.reject_images else data.refund_images
        val pack = parsePackedRefundReason(raw)
        if (imgs.isNotEmpty()) pack.copy(images = imgs) else pack
    }
    val isSeller = data.my_role == "seller"
    val sellerAgreedInTimeline =
        data.refund_timeline.any { ev ->
            ev.type.equals("seller_agreed", ignoreCase = true) ||
                ev.type.equals("platform_approved", ignoreCase = true)
        }
    val platformRejectInTimeline =
        data.refund_timeline.any { ev ->
            ev.type.equals("reject", ignoreCase = true) ||
                ev.type.equals("reject_return", ignoreCase = true) ||
                ev.type.equals("platform_rejected", ignoreCase = true)
        }
    // The first matching event in list order is taken, lowercased for the when below. It is null
    // when no listed type appears.
    val latestRefundMilestone =
        data.refund_timeline.firstOrNull { ev ->
            val t = ev.type.lowercase()
            t in setOf(
                "platform_handling", "reject", "platform_approved",
                "reject_return", "seller_agreed", "platform_rejected",
            )
        }?.type?.lowercase()
    // Branch order matters: a timed-out reject overrides every status, and status 4 checks for a
    // reject event before the plain closed title. For status 2, a first milestone of
    // "reject_return" gives 已拒绝收货，待买家处理; no milestone gives 客服正在处理退款.
    val heroTitle = when {
        rejectTimedOut -> "退款关闭"
        data.refund_status == 4 && platformRejectInTimeline -> "卖家拒绝退款"
        data.refund_status == 4 -> "退款关闭"
        data.refund_status == null || data.refund_status == 0 -> if (isSeller) "买家申请退款，请及时处理" else "等待卖家处理"
        data.refund_status == 1 -> "已拒绝退款待买家处理"
        data.refund_status == 7 -> "已拒绝收货，待买家处理"
        data.refund_status == 2 ->
            when (latestRefundMilestone) {
                "reject", "platform_rejected" -> "卖家拒绝退款"
                "seller_agreed", "platform_approved" -> "卖家同意退款"
                "reject_return" -> "已拒绝收货，待买家处理"
                else -> "客服正在处理退款"
            }
        data.refund_status == 5 -> if (data.refund_intervened_by == 2) "卖家申请客服介入" else "买家申请客服介入"
        data.refund_status == 6 -> if (isSeller) "请确认是否收到退货" else "待卖家确认收到退货"
        data.refund_status == 3 -> if (sellerAgreedInTimeline || isSeller) "卖家同意退款" else "卖家已同意退款申请"
        // Only status values not matched above reach the server text, then the generic fallback.
        !data.refund_status_text.isNullOrBlank() -> data.refund_status_text.orEmpty()
        else -> "退款处理中"
    }
    // Countdown applies only if the reject has not timed out and status is not 4. When true, it
    // suppresses the reason line and the status-5 note.
    val inCountdownPhase =
        !rejectTimedOut &&
            data.refund_status != 4 &&
            orderNeedsRefundCountdown(data)
    // Status 2 keeps the 3～5 day note unless the first milestone is an agree or reject event, so
    // "platform_handling" or "reject_return" still show it. Status 5 uses the trimmed content of
    // the first rights_waiting event, or the fixed text when absent or blank.
    val heroSubText = when {
        data.refund_status == 2 &&
            (
                    latestRefundMilestone == null ||
                            latestRefundMilestone !in setOf("seller_agreed", "platform_approved", "reject", "platform_rejected")
                    ) ->
            "客服预计 3～5 天内处理完成"
        data.refund_status == 5 && !inCountdownPhase -> {
            val rw = data.refund_timeline.firstOrNull { ev ->
                ev.type.equals("rights_waiting", ignoreCase = true)
            }
            rw?.content?.trim()?.takeIf { it.isNotBlank() }
                ?: "双方补充凭证后进入客服处理，最晚 3 天后开始处理"
        }
        else -> null
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(headerCream)
            .padding(start = 16.dp, top = 22.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = heroTitle,
            color = Color(0xFF1D232F),
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        if (!heroSubText.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = heroSubText,
                color = Color(0xFF888888),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        } else if (reasonBlock.text.isNotBlank() && !inCountdownPhase) {
            Spacer(Modifier.height(6.dp))
            // Newlines become spaces so the two-line ellipsis limit applies to one paragraph.
            val rp = "${if (hasReject) "拒绝原因" else "退款原因"}：${reasonBlock.displayText.replace('\n', ' ')}"
            Text(
                text = rp,
                color = Color(0xFF888888),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (inCountdownPhase) {
            Spacer(Modifier.height(8.dp))
            RefundHandleCountdownText(
                data = data,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
