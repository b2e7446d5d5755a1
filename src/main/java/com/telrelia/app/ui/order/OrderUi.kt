/*
 * Turns order data and chat order cards into what the order screens show: progress bars, refund
 * and auto-close countdown texts, money, time and quantity formatting, status labels and colours,
 * and which action buttons appear. API timestamps go through parseApiDateTimeMillis. That parser
 * reads epoch seconds or milliseconds, and it reads zone-less text as Asia/Shanghai time. The
 * deadline helpers pick the right field for each refund_status, and formatRemainWindowText turns
 * the remaining time into text, either directly or through formatAutoAfter and the private hint
 * builders. refundLiveHint is the single dispatcher for refund hints, and
 * RefundHandleCountdownText recomposes it on a ticker from rememberMinuteTicker. Button predicates
 * combine server can_* flags with status and delivery type, and orderDetailRightActionCount adds
 * them up to decide the "more" button.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrelia.app.data.api.TradeDeliveryType
import com.telrelia.app.data.api.ChatOrderCard
import com.telrelia.app.data.api.TradeOrderCompany
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeOrderStatus
import com.telrelia.app.data.api.UserBillItem
import com.telrelia.app.media.firstStaticCoverUrl
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.MediaCover

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Colour of the current step on an open order's progress bar, and the default colour of refund
 * countdown text.
 */
val OrderOrange = Color(0xFFFF6A00)

val OrderGreen = Color(0xFF11B658)

/** 进度条未到达节点 */
val OrderProgressMuted = Color(0xFFCCCCCC)

val OrderProgressLine = Color(0xFFE8E8E8)

val OrderProgressAlert = Color(0xFFE54545)

/**
 * Zone-less API times are read in this zone and all formatted times are shown in it, whatever the
 * device's own zone is.
 */
private val ChinaZone: ZoneId = ZoneId.of("Asia/Shanghai")

/**
 * First text pattern parseApiDateTimeMillis tries: a date and a seconds-precision time separated
 * by a space.
 */
private val ApiDateTimeSpace = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/**
 * Applied by parseApiDateTimeMillis to at most the first 23 characters of the text, and only after
 * the seconds-precision pattern fails.
 */
private val ApiDateTimeSpaceMs = DateTimeFormatter.ofPattern("")

/**
 * Formats only the clock part, for timestamps that fall today or yesterday in
 * formatRefundTimelineTime.
 */
private val RefundTimeHm = DateTimeFormatter.ofPattern("")

/**
 * Full date with minute precision, used for older timeline entries and for every refund
 * application time.
 */
private val RefundTimeFull = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * Pickup orders get four steps and delivery orders five. stageIndex marks the current step and
 * completedUntil marks the last completed one. Example: a delivery order with status PAID gets
 * stageIndex 2 and completedUntil 1, so steps 0 and 1 are green, step 2 is orange and current, and
 * steps 3 and 4 are muted.
 */
fun orderProgressSteps(order: TradeOrderData): List<OrderProgressStep> {
    val status = TradeOrderStatus.from(order.status)
    val isSelfPickup = order.delivery_type == TradeDeliveryType.PICKUP
    val labels =
        if (isSelfPickup) {
            listOf("", "", "", "")
        } else {
            listOf("", "", "", "", "")
        }
    val last = labels.lastIndex
    // Either a payment timestamp or a positive paid amount counts as paid; this is only used for
    // closed orders, to show how far they got before closing.
    val paidForProgress =
        !order.paid_at.isNullOrBlank() || order.paid_amount > 0.0
    // Always false for pickup, which has no shipping step; for delivery, any sign of shipping
    // counts, not only the SHIPPED status.
    val shippedForProgress =
        !isSelfPickup &&
            (
                !order.shipped_at.isNullOrBlank() ||
                    order.plate_no.isNotBlank() ||
                    status == TradeOrderStatus.SHIPPED
                )
    // Cancelled and both refund statuses are shown as ended: they sit on the last step, which gets
    // its own label and the alert colour.
    val isClosed =
        status == TradeOrderStatus.CANCELLED ||
            status == TradeOrderStatus.REFUND_REQUESTED ||
            status == TradeOrderStatus.REFUNDED

    // 关闭类订单的最后一步换成对应的关闭文案
    val stepLabels = labels.toMutableList()
    if (isClosed) {
        stepLabels[last] =
            when (status) {
                TradeOrderStatus.REFUND_REQUESTED -> ""
                TradeOrderStatus.REFUNDED -> ""
                else -> ""
            }
    }

    // Unknown statuses fall to step 0. For pickup, SHIPPED shares step 2 with PAID because there
    // is no separate shipping step. coerceIn keeps the index inside the list for both the
    // four-step and five-step lists.
    val stageIndex =
        if (isClosed) {
            last
        } else {
            when (status) {
                TradeOrderStatus.PENDING_PAYMENT -> 1
                TradeOrderStatus.PAID -> 2
                TradeOrderStatus.SHIPPED -> if (isSelfPickup) 2 else 3
                TradeOrderStatus.COMPLETED -> last
                else -> 0
            }.coerceIn(0, last)
        }

    // For closed orders, -1 means no step is completed. Example: a closed delivery order that had
    // shipped gets 2, so steps 0–2 are green, step 3 is muted and step 4 is the red current step.
    // For open orders only COMPLETED counts its own current step as completed.
    val completedUntil =
        if (isClosed) {
            when {
                shippedForProgress -> 2.coerceAtMost(last - 1)
                paidForProgress -> 1.coerceAtMost(last - 1)
                else -> -1
            }
        } else {
            if (status == TradeOrderStatus.COMPLETED) stageIndex else stageIndex - 1
        }

    // Applies only to the current step; the other steps are green if completed and muted if not.
    val activeColor =
        when {
            isClosed -> OrderProgressAlert
            status == TradeOrderStatus.COMPLETED -> OrderGreen
            else -> OrderOrange
        }

    // The current check comes before the completed check, so the current step always takes
    // activeColor, even when it is also completed.
    return stepLabels.mapIndexed { index, label ->
        val current = index == stageIndex
        val completed = index <= completedUntil
        val lineColor =
            when {
                current -> activeColor
                completed -> OrderGreen
                else -> OrderProgressMuted
            }
        OrderProgressStep(label, current, completed, lineColor)
    }
}

/**
 * Three-step bar driven by refund_status codes. Codes 3 and 4 mean the seller has resolved the
 * refund. Codes 2, 5 and 6 close it, and codes 1 and 7 reject it. Any other code, including null
 * and 0, stays at step 0.
 */
fun orderRefundHandlingSteps(order: TradeOrderData): List<OrderProgressStep> {
    val status = order.refund_status
    val isSellerResolved = status == 3 || status == 4
    val isClosed = status == 5 || status == 2 || status == 6
    val isRejected = status == 1 || status == 7
    // Example: status 5 gives stage 1, so step 0 is completed green, step 1 is current orange and
    // step 2 is muted.
    val stageIndex =
        when {
            isSellerResolved -> 2
            isRejected || isClosed -> 1
            else -> 0
        }
    // The middle label changes only for the closed codes; rejected codes keep the normal middle
    // label.
    val labels =
        listOf(
            "",
            if (!isRejected && isClosed) "" else "",
            "",
        )
    return labels.mapIndexed { index, label ->
        val current = index == stageIndex
        // The current step counts as completed only when the seller has resolved the refund, so a
        // resolved refund shows all three steps green.
        val completed = index < stageIndex || (isSellerResolved && index == stageIndex)
        val lineColor =
            when {
                current && isSellerResolved -> OrderGreen
                current -> OrderOrange
                completed -> OrderGreen
                else -> OrderProgressMuted
            }
        OrderProgressStep(label, current, completed, lineColor)
    }
}

/**
 * Returns null for null, blank or unparseable input. It tries a fixed order of forms and returns
 * the first that parses. All-digit text from 1,000,000,000 to 99,999,999,999 is read as epoch
 * seconds, so 1700000000 becomes 1700000000000. Longer or shorter numbers pass through unchanged
 * as milliseconds, and digit strings too large for a Long give null.
 */
fun parseApiDateTimeMillis(raw: String?): Long? {
    val text = raw?.trim().orEmpty()
    if (text.isBlank()) return null
    if (text.all(Char::isDigit)) {
        val numeric = text.toLongOrNull() ?: return null
        return if (numeric in 1_000_000_000L..99_999_999_999L) numeric * 1000L else numeric
    }
    // Times without a zone or offset are taken as Asia/Shanghai local time, not device time.
    runCatching { LocalDateTime.parse(text, ApiDateTimeSpace).atZone(ChinaZone).toInstant().toEpochMilli() }
        .getOrNull()?.let { return it }
    runCatching { LocalDateTime.parse(text.take(23), ApiDateTimeSpaceMs).atZone(ChinaZone).toInstant().toEpochMilli() }
        .getOrNull()?.let { return it }
    // Replacing the space with 'T' lets the ISO parsers below accept space-separated text that
    // carries an offset, a zone or fractional seconds.
    val iso = text.replace(' ', 'T')
    // Instant.parse only accepts UTC text ending in Z; text with an offset falls through to
    // OffsetDateTime, and text with a region falls through to ZonedDateTime.
    runCatching { Instant.parse(iso) }.getOrNull()?.let { return it.toEpochMilli() }
    runCatching { OffsetDateTime.parse(iso) }.getOrNull()?.let { return it.toInstant().toEpochMilli() }
    runCatching { ZonedDateTime.parse(iso) }.getOrNull()?.let { return it.toInstant().toEpochMilli() }
    runCatching { OffsetDateTime.parse(iso, DateTimeFormatter.ISO_DATE_TIME).toInstant().toEpochMilli() }
        .getOrNull()?.let { return it }
    runCatching { LocalDateTime.parse(iso, DateTimeFormatter.ISO_LOCAL_DATE_TIME).atZone(ChinaZone).toInstant().toEpochMilli() }
        .getOrNull()?.let { return it }
    // Last resort: cut at '+', 'Z' and '.', pad minute-precision text of 16 characters with ":00",
    // and keep 19 characters, then parse the result as Shanghai local time.
    val trimmed =
        iso.substringBefore('+')
            .substringBefore('Z')
            .substringBefore('.')
            .let { if (it.length == 16) "$it:00" else it }
            .take(19)
    return runCatching { LocalDateTime.parse(trimmed).atZone(ChinaZone).toInstant().toEpochMilli() }
        .getOrNull()
}

/**
 * Returns an empty string when the time cannot be parsed. The date is compared with today and
 * yesterday in the Shanghai calendar; those two days show only the clock part, and every other
 * day, including future ones, shows the full date and time.
 */
fun formatRefundTimelineTime(raw: String?): String {
    val millis = parseApiDateTimeMillis(raw) ?: return ""
    val zone = ChinaZone
    val time = Instant.ofEpochMilli(millis).atZone(zone)
    val today = ZonedDateTime.now(zone).toLocalDate()
    val date = time.toLocalDate()
    val clock = time.toLocalTime().format(RefundTimeHm)
    return when (date) {
        today -> "$clock"
        today.minusDays(1) -> "$clock"
        else -> time.format(RefundTimeFull)
    }
}

/**
 * Falls back to the trimmed raw text when parsing fails, so an odd server format is still shown;
 * null input gives an empty string.
 */
fun formatRefundApplyTime(raw: String?): String {
    val millis = parseApiDateTimeMillis(raw) ?: return raw?.trim().orEmpty()
    return Instant.ofEpochMilli(millis).atZone(ChinaZone).format(RefundTimeFull)
}

/**
 * Returns null once the deadline has passed. Below one minute it counts seconds rounded up, so
 * 1,500 ms gives 2. Above that it works in whole minutes, truncated. Example: 90,061,000 ms is
 * 1,501 minutes, which is 25 hours and 1 minute, so days 1, h 1 and mins 1.
 */
fun formatRemainWindowText(deadlineMillis: Long, nowMillis: Long): String? {
    val remain = deadlineMillis - nowMillis
    if (remain <= 0L) return null
    if (remain < 60_000L) {
        val s = ((remain + 999L) / 1000L).toInt().coerceAtLeast(1)
        return "$s"
    }
    val totalMinutes = remain / 60_000L
    val hours = totalMinutes / 60L
    val mins = (totalMinutes % 60L).toInt()
    return when {
        hours >= 24L -> {
            val days = hours / 24L
            val h = (hours % 24L).toInt()
            when {
                // An exact whole number of days uses a days-only form built from days minus one,
                // with one full day as its own case; e.g. exactly 48 hours gives the number 1.
                h == 0 && mins == 0 ->
                    if (days <= 1L) "" else "${days - 1}"
                else -> "$days$h$mins"
            }
        }
        hours >= 1L -> when {
            mins == 0 && hours % 24L == 0L -> "${hours - 1}"
            else -> "$hours$mins"
        }
        else -> "${totalMinutes.coerceAtLeast(1L)}"
    }
}

/**
 * Seller-stage refund countdown; formatAutoAfter appends the refund action text, or shows only
 * that text when the deadline is null or has passed.
 */
fun formatRefundCountdown(deadlineMillis: Long, nowMillis: Long): String =
    formatAutoAfter(deadlineMillis, nowMillis, "")

/**
 * Waiting on the seller means refund_status 0, or no refund status yet while the server still lets
 * this user decide or update the refund.
 */
fun orderIsWaitSellerRefund(order: TradeOrderData): Boolean =
    order.refund_status == 0 || (order.refund_status == null && (order.can_decide_refund || order.can_update_refund))

fun refundStageDeadlineMillis(order: TradeOrderData): Long? =
    parseApiDateTimeMillis(order.refund_stage_deadline)

/**
 * Each stage-deadline helper returns null outside its own refund_status codes, so callers can
 * treat null as "no countdown for this stage".
 */
fun refundSellerDeadlineMillis(order: TradeOrderData): Long? =
    if (orderIsWaitSellerRefund(order)) refundStageDeadlineMillis(order) else null

fun refundRejectDeadlineMillis(order: TradeOrderData): Long? =
    if (order.refund_status == 1 || order.refund_status == 7) {
        refundStageDeadlineMillis(order)
    } else {
        null
    }

fun refundPlatformDeadlineMillis(order: TradeOrderData): Long? =
    if (order.refund_status == 5) refundStageDeadlineMillis(order) else null

/**
 * Codes 2 and 6 use the separate user-process deadline field instead of refund_stage_deadline.
 */
fun refundUserProcessDeadlineMillis(order: TradeOrderData): Long? =
    if (order.refund_status == 2 || order.refund_status == 6) {
        parseApiDateTimeMillis(order.refund_user_process_deadline_at)
    } else {
        null
    }

/**
 * Matches the stages for which refundLiveHint can show a countdown; for codes 2 and 6 it also
 * needs a non-blank deadline. RefundHandleCountdownText uses this to turn its ticker on or off.
 */
fun orderNeedsRefundCountdown(order: TradeOrderData): Boolean =
    orderIsWaitSellerRefund(order) ||
        order.refund_status == 1 ||
        order.refund_status == 7 ||
        order.refund_status == 5 ||
        ((order.refund_status == 2 || order.refund_status == 6) &&
            !order.refund_user_process_deadline_at.isNullOrBlank())

/** 详情页按 refund_id 展示当前聚焦退款单据 */
fun TradeOrderData.withFocusedRefund(refundId: Long): TradeOrderData {
    // A non-positive id, or an id not found in refunds, returns the order unchanged.
    if (refundId <= 0L) return this
    val item = refunds.firstOrNull { it.refund_id == refundId } ?: return this
    // Copies the chosen refund's fields into the order-level refund fields. For each field the
    // item's value wins unless it is blank, empty, null or not positive, in which case the order's
    // own value is kept. prior_refund_count counts the entries whose refund_id is lower than the
    // focused one.
    return copy(
        refund_id = item.refund_id,
        refund_no = item.refund_no.ifBlank { refund_no },
        refund_status = item.status,
        refund_status_text = item.status_text.ifBlank { refund_status_text },
        refund_reason = item.reason.ifBlank { refund_reason },
        refund_images = item.images.ifEmpty { refund_images },
        reject_reason = item.reject_reason.ifBlank { reject_reason },
        reject_images = item.reject_images.ifEmpty { reject_images },
        refund_intervene_reason = item.intervene_reason.ifBlank { refund_intervene_reason },
        // 当前退款单之前的退款次数
        prior_refund_count = refunds.count { it.refund_id < item.refund_id },
        refund_requested_at = item.requested_at ?: refund_requested_at,
        refund_updated_at = item.updated_at ?: refund_updated_at,
        refund_seller_decided_at = item.seller_decided_at ?: refund_seller_decided_at,
        refund_intervened_at = item.intervened_at ?: refund_intervened_at,
        refund_intervened_by = item.intervened_by.takeIf { it > 0 } ?: refund_intervened_by,
        pending_refund_amount = item.amount.takeIf { it > 0.0 } ?: pending_refund_amount,
        refund_requested_amount = item.requested_amount.takeIf { it > 0.0 } ?: refund_requested_amount,
        refund_stage_deadline = item.stage_deadline ?: refund_stage_deadline,
        refund_user_process_deadline_at = item.user_process_deadline ?: refund_user_process_deadline_at,
    )
}

/**
 * The prefix depends on who requested intervention (1, 2 or anyone else); once the deadline passes
 * it shows a fixed "service handling starts soon" text.
 */
private fun formatWaitPlatformCountdown(order: TradeOrderData, deadlineMillis: Long, nowMillis: Long): String {
    val remain = formatRemainWindowText(deadlineMillis, nowMillis)
    val party =
        when (order.refund_intervened_by) {
            1 -> ""
            2 -> ""
            else -> ""
        }
    return if (remain != null) {
        "$party$remain"
    } else {
        "即将开始客服处理"
    }
}

/**
 * Once the deadline has passed it returns an empty string and no countdown.
 */
private fun formatRejectBuyerCountdown(deadlineMillis: Long, nowMillis: Long): String {
    val remain = formatRemainWindowText(deadlineMillis, nowMillis)
    return if (remain != null) {
        "${remain}后买家未处理，将会关闭退款"
    } else {
        ""
    }
}

/**
 * Code 4 always counts as timed out. Codes 1 and 7 time out once now reaches the deadline; a
 * missing deadline yields null, and "== true" turns that into false.
 */
fun refundRejectTimedOut(order: TradeOrderData, nowMillis: Long): Boolean {
    if (order.refund_status == 4) return true
    if (order.refund_status != 1 && order.refund_status != 7) return false
    return refundRejectDeadlineMillis(order)?.let { nowMillis >= it } == true
}

/**
 * Chooses the hint for the current refund stage. The waiting-seller test runs first, so a null
 * status with decide or update rights uses the seller branch. A missing deadline gives a fixed
 * fallback text, except for codes 2 and 6, where it gives an empty string and the composable then
 * draws nothing.
 */
fun refundLiveHint(order: TradeOrderData, nowMillis: Long): String =
    when {
        orderIsWaitSellerRefund(order) ->
            refundSellerDeadlineMillis(order)?.let { formatRefundCountdown(it, nowMillis) }
                ?: "即将自动退款"
        order.refund_status == 1 || order.refund_status == 7 -> when {
            // After timeout the rejection branch shows its own text instead of a countdown.
            refundRejectTimedOut(order, nowMillis) -> ""
            else ->
                refundRejectDeadlineMillis(order)?.let { formatRejectBuyerCountdown(it, nowMillis) }
                    ?: "即将自动关闭退款"
        }
        order.refund_status == 5 ->
            refundPlatformDeadlineMillis(order)?.let { formatWaitPlatformCountdown(order, it, nowMillis) }
                ?: "即将开始客服处理"
        // For codes 2 and 6: the remaining time while the deadline is ahead, a "finishing soon"
        // text after it passes, and an empty string when no deadline exists.
        order.refund_status == 2 || order.refund_status == 6 ->
            refundUserProcessDeadlineMillis(order)?.let { deadline ->
                formatRemainWindowText(deadline, nowMillis)?.let { "$it" }
                    ?: "即将处理完成"
            }.orEmpty()
        else -> ""
    }

fun refundSellerCountdownText(order: TradeOrderData, nowMillis: Long): String =
    refundLiveHint(order, nowMillis)

/** 识别退款时限类提示文案 */
fun looksLikeRefundWindowHint(text: String): Boolean {
    val t = text.trim()
    if (t.isBlank()) return false
    // The exclusion checks run before the inclusion checks, so text that contains both kinds of
    // marker is rejected.
    if (t.contains("") || t.contains("") || t.contains("3~5")) return false
    // Among the markers are the fixed fallback texts that refundLiveHint and
    // formatRejectBuyerCountdown produce, so hints built in this file can be recognised in free
    // text.
    return t.contains("") || t.contains("") ||
        t.contains("") || t.contains("即将处理完成") ||
        (t.contains("") && t.contains("")) ||
        t.contains("") ||
        t.contains("未继续处理将自动取消") || t.contains("将会关闭退款") ||
        t.contains("") || t.contains("") || t.contains("")
}

/** 定时刷新当前时间，供倒计时文案使用 */
@Composable
fun rememberMinuteTicker(active: Boolean = true, intervalMs: Long = 60_000L): Long {
    // remember keeps one state across recompositions, so each tick writes into the same holder
    // instead of creating a new one.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect restarts whenever active or intervalMs changes, which cancels the previous loop
    // before a new one starts.
    LaunchedEffect(active, intervalMs) {
        // When inactive, no loop runs and the value stays at the last time written.
        if (!active) return@LaunchedEffect
        // Refreshing straight away on restart stops a newly activated or re-timed ticker from
        // showing a stale time until the first delay ends.
        now.longValue = System.currentTimeMillis()
        while (true) {
            // The interval is floored at one second, so zero or negative values cannot make the
            // loop spin.
            delay(intervalMs.coerceAtLeast(1_000L))
            now.longValue = System.currentTimeMillis()
        }
    }
    // Reading longValue here makes the calling composable recompose on every tick.
    return now.longValue
}

/**
 * Picks the deadline with the same stage order as refundLiveHint. It returns 5 s when 1 ms to 2
 * min remain and 60 s otherwise, including when the deadline has passed or is missing. It reads
 * the system clock directly rather than the ticker value.
 */
fun refundCountdownIntervalMs(order: TradeOrderData): Long {
    val deadline =
        when {
            orderIsWaitSellerRefund(order) -> refundSellerDeadlineMillis(order)
            order.refund_status == 1 || order.refund_status == 7 ->
                refundRejectDeadlineMillis(order)
            order.refund_status == 5 -> refundPlatformDeadlineMillis(order)
            order.refund_status == 2 || order.refund_status == 6 ->
                refundUserProcessDeadlineMillis(order)
            else -> null
        }
    if (deadline != null) {
        val remain = deadline - System.currentTimeMillis()
        if (remain in 1L..120_000L) return 5_000L
    }
    return 60_000L
}

@Composable
fun RefundHandleCountdownText(
    order: TradeOrderData,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 14.sp,
    fontWeight: FontWeight = FontWeight.Medium,
    color: Color = OrderOrange,
    maxLines: Int = Int.MAX_VALUE,
    textAlign: TextAlign? = null,
) {
    // Both ticker arguments are computed again on every recomposition. Once a 60 s tick lands
    // inside the last two minutes, the interval key changes to 5 s and the LaunchedEffect restarts
    // with the shorter delay.
    val now = rememberMinuteTicker(orderNeedsRefundCountdown(order), refundCountdownIntervalMs(order))
    val text = refundLiveHint(order, now)
    // A blank hint draws nothing at all, not even an empty Text.
    if (text.isBlank()) return
    // Ellipsis is used only when a line limit is given; unlimited text is clipped instead.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        maxLines = maxLines,
        textAlign = textAlign,
        overflow = if (maxLines == Int.MAX_VALUE) TextOverflow.Clip else TextOverflow.Ellipsis,
    )
}

/**
 * Formatting with Locale.CHINA keeps the output the same whatever the device locale is.
 */
fun formatOrderMoney(v: Double): String = "".format(Locale.CHINA, v)

fun formatOrderPrice(v: Double): String = formatOrderMoney(v)

/** 当前聚焦退款应支付金额 */
fun refundPayableAmount(order: TradeOrderData): Double {
    // refund_id 0 means the first refund entry; otherwise the entry with that id is used. A
    // positive item amount wins, then a positive pending_refund_amount, otherwise 0.0.
    val item = order.refunds.firstOrNull { order.refund_id == 0L || it.refund_id == order.refund_id }
    item?.amount?.takeIf { it > 0.0 }?.let { return it }
    if (order.pending_refund_amount > 0.0) return order.pending_refund_amount
    return 0.0
}

/**
 * Priority is the reverse of refundPayableAmount: the order-level requested amount first, then the
 * item's amount, then 0.0.
 */
fun refundRequestedAmount(order: TradeOrderData): Double {
    val item = order.refunds.firstOrNull { order.refund_id == 0L || it.refund_id == order.refund_id }
    if (order.refund_requested_amount > 0.0) return order.refund_requested_amount
    if ((item?.requested_amount ?: 0.0) > 0.0) return item!!.requested_amount
    return 0.0
}

/**
 * order_no is preferred and order_id is the fallback; e.g. order_no 0 and order_id 57 give 57, and
 * 0 means the order has no usable key.
 */
fun TradeOrderData.orderKey(): Long = order_no.takeIf { it > 0 } ?: order_id.takeIf { it > 0 } ?: 0L

/** Same key, in the call form the list and detail code use. */
@JvmName("orderKeyOf")
fun orderKey(order: TradeOrderData): Long = order.orderKey()

/**
 * Same key rule as for TradeOrderData, applied to chat cards.
 */
fun ChatOrderCard.orderKey(): Long = order_no.takeIf { it > 0 } ?: order_id.takeIf { it > 0 } ?: 0L

/**
 * Opens the refund detail for either refund status, or when status_text contains the refund
 * marker.
 */
fun ChatOrderCard.opensRefundDetail(): Boolean {
    val s = TradeOrderStatus.from(status)
    return s == TradeOrderStatus.REFUND_REQUESTED ||
        s == TradeOrderStatus.REFUNDED ||
        status_text.contains("")
}

/**
 * 聊天卡片底部快捷按钮（仅买卖双方可见）。
 */
fun chatOrderActionHint(card: ChatOrderCard, myUserId: Int): String? {
    // Only the buyer or the seller gets a hint; anyone else, or a non-positive user id, gets null.
    // Hints depend on status and role. A PAID express order prompts the seller, and a PAID pickup
    // order prompts the buyer. REFUND_REQUESTED prompts both sides.
    if (myUserId <= 0) return null
    val isBuyer = card.buyer_id > 0 && card.buyer_id == myUserId
    val isSeller = card.seller_id > 0 && card.seller_id == myUserId
    if (!isBuyer && !isSeller) return null
    return when (TradeOrderStatus.from(card.status)) {
        TradeOrderStatus.REFUND_REQUESTED -> ""
        TradeOrderStatus.PENDING_BUYER_CONFIRM -> when {
            isBuyer -> ""
            else -> null
        }
        TradeOrderStatus.PENDING_SELLER_CONFIRM -> when {
            isSeller -> ""
            else -> null
        }
        TradeOrderStatus.PENDING_PAYMENT -> when {
            isBuyer -> ""
            else -> null
        }
        TradeOrderStatus.PAID -> when {
            isSeller && card.delivery_type != TradeDeliveryType.PICKUP -> ""
            isBuyer && card.delivery_type == TradeDeliveryType.PICKUP -> ""
            else -> null
        }
        TradeOrderStatus.SHIPPED -> when {
            isBuyer -> ""
            else -> null
        }
        else -> null
    }
}

/**
 * Same key rule again, applied to bill items.
 */
fun UserBillItem.orderKey(): Long = order_no.takeIf { it > 0 } ?: order_id.takeIf { it > 0 } ?: 0L

/**
 * A positive key is shown as plain digits; otherwise a fixed placeholder is returned.
 */
fun displayOrderNo(order: TradeOrderData): String {
    val key = order.orderKey()
    return if (key > 0L) key.toString() else ""
}

/**
 * Server delivery_text wins when it is non-blank; otherwise a label is chosen by delivery type.
 */
fun orderDeliveryLabel(order: TradeOrderData): String {
    val t = order.delivery_text.trim()
    return when {
        t.isNotBlank() -> t
        order.delivery_type == TradeDeliveryType.PICKUP -> ""
        else -> ""
    }
}

/**
 * Whole values print without a fraction, e.g. 3.0 gives "3"; the 1e-9 tolerance absorbs
 * floating-point error. Other values use Double.toString with trailing zeros trimmed.
 */
fun trimQty(v: Double): String {
    val asInt = v.toLong()
    return if (kotlin.math.abs(v - asInt.toDouble()) < 1e-9) asInt.toString() else v.toString().trimEnd('0').trimEnd(*charArrayOf())
}

/**
 * Empty input returns three empty parts. The text splits once into a region-and-phone part and a
 * name part. The first part is then tokenised, and its last token counts as the phone only when it
 * matches the phone pattern; the remaining tokens are joined with spaces to form the region.
 */
fun parseOrderAddress(raw: String): OrderAddressParts {
    val text = raw.trim()
    if (text.isEmpty()) return OrderAddressParts("", "", "")
    // limit = 2 keeps any further separators inside the name part.
    val parts = text.split(*charArrayOf(), limit = 2)
    val mergedRegionPhone = parts[0].trim()
    val name = parts.getOrNull(1)?.trim().orEmpty()
    val tokens = mergedRegionPhone.split(Regex(""))
    val phone = tokens.lastOrNull()?.takeIf { Regex("").matches(it) }.orEmpty()
    val region =
        if (phone.isNotEmpty()) {
            tokens.dropLast(1).joinToString(" ")
        } else {
            mergedRegionPhone
        }
    // The name comes from the explicit part. Failing that, a phone found means a fixed
    // placeholder, and with no phone the whole first part is used as the name.
    val resolvedName =
        when {
            name.isNotBlank() -> name
            phone.isNotEmpty() -> ""
            else -> mergedRegionPhone
        }
    return OrderAddressParts(region, phone, resolvedName)
}

/**
 * Blank snapshots count as missing a name without being parsed.
 */
fun orderAddressNameMissing(snapshot: String): Boolean =
    snapshot.isBlank() || parseOrderAddress(snapshot).name.isBlank()

fun orderStatusLabel(order: TradeOrderData): String = displayOrderStatus(order.status, order.status_text, order.delivery_type)

/**
 * REFUNDED and PAID use local labels, with PAID split between pickup and shipping; every other
 * status shows the trimmed server text, with a fallback when that text is blank.
 */
fun displayOrderStatus(
    status: Int,
    statusText: String,
    deliveryType: Int = 0,
): String =
    when (TradeOrderStatus.from(status)) {
        TradeOrderStatus.REFUNDED -> ""
        TradeOrderStatus.PAID -> when {
            deliveryType == TradeDeliveryType.PICKUP -> "已付款待自提"
            else -> "已付款待发货"
        }
        else -> statusText.trim().ifBlank { "" }
    }

/**
 * Refund statuses are red, pending confirm or payment statuses are amber, paid or shipped are
 * green, and everything else is grey.
 */
fun statusColor(status: Int): Color =
    when (TradeOrderStatus.from(status)) {
        TradeOrderStatus.REFUND_REQUESTED, TradeOrderStatus.REFUNDED -> Color(0xFFE54545)
        TradeOrderStatus.PENDING_BUYER_CONFIRM, TradeOrderStatus.PENDING_SELLER_CONFIRM, TradeOrderStatus.PENDING_PAYMENT -> Color(0xFFFF8A00)
        TradeOrderStatus.PAID, TradeOrderStatus.SHIPPED -> OrderGreen
        else -> Color(0xFF999999)
    }

/** 退款曾被拒绝 */
fun orderHasRejectedRefund(order: TradeOrderData): Boolean =
    order.refund_status == 1 || order.refund_status == 7 ||
        order.last_refund_close_kind == 4 || order.last_refund_close_kind == 2

/** 订单列表金额区说明 */
fun orderListRefundText(order: TradeOrderData): String? {
    // Builds the amount-area note from parts joined with no separator, or null when there are
    // none. While the status is REFUND_REQUESTED only the refunded amount can appear. Otherwise a
    // pending amount is hidden when any rejection exists, and code 7 takes its own text ahead of
    // the general rejection text.
    val parts = mutableListOf<String>()
    val isWaitingSeller = order.status == TradeOrderStatus.REFUND_REQUESTED.code
    val isRejectedToReceive = order.refund_status == 7
    val rejected = orderHasRejectedRefund(order)
    if (!isWaitingSeller) {
        if (order.pending_refund_amount > 0.0 && !rejected) {
            parts.add("${formatOrderMoney(order.pending_refund_amount)}")
        }
        if (isRejectedToReceive) {
            parts.add("已拒绝收货待买家处理")
        } else if (rejected) {
            parts.add("")
        }
    }
    if (order.refund_amount > 0.0) {
        parts.add("${formatOrderMoney(order.refund_amount)}")
    }
    // Because isWaitingSeller excludes REFUND_REQUESTED, this status-text fallback can only apply
    // to REFUNDED orders that have no other parts.
    if (!isWaitingSeller && parts.isEmpty() && order.status_text.isNotBlank() &&
        (order.status == TradeOrderStatus.REFUND_REQUESTED.code || order.status == TradeOrderStatus.REFUNDED.code)
    ) {
        parts.add(order.status_text.trim())
    }
    return parts.takeIf { it.isNotEmpty() }?.joinToString("")
}

/**
 * Contact needs an order key, since chat is reached by order number.
 */
fun orderCanContact(order: TradeOrderData): Boolean = order.orderKey() > 0L

/**
 * Returns true for every order, so orderHasCardActions also always returns true.
 */
fun orderHasMoreMenu(order: TradeOrderData): Boolean = true

/** 点击订单内信息：进入原供求详情，失效提示 */
fun orderOpenInfo(
    order: TradeOrderData,
    onOpen: (Int) -> Unit,
) {
    // No linked info does nothing; a deleted info shows a toast instead of navigating.
    if (order.info_id <= 0) return
    if (!order.info_available) {
        AppToast.show("原供求已删除")
        return
    }
    onOpen(order.info_id)
}

/** 点击订单内企业快照：进入企业详情 */
fun orderOpenCompany(
    company: TradeOrderCompany?,
    onOpen: (Int) -> Unit,
) {
    // Same rule as orderOpenInfo: no company does nothing, and an unavailable company shows a
    // toast.
    if (company == null || company.company_id <= 0) return
    if (!company.available) {
        AppToast.show("")
        return
    }
    onOpen(company.company_id)
}

// --- 发布人展示（供应/求购行）---

fun TradeOrderData.infoPublisherIsSeller(): Boolean = info_type != 1

/**
 * The publisher is the seller unless info_type is 1, so every other type value, including 0, reads
 * the seller fields.
 */
fun TradeOrderData.infoPublisherUserId(): Int = if (infoPublisherIsSeller()) seller_id else buyer_id

/**
 * A blank name is replaced by a fixed fallback.
 */
fun TradeOrderData.infoPublisherName(): String =
    (if (infoPublisherIsSeller()) seller_name else buyer_name).trim().ifBlank { "" }

fun TradeOrderData.infoPublisherAvatar(): String? = if (infoPublisherIsSeller()) seller_avatar else buyer_avatar

/** 订单卡片封面（静态封面） */
@Composable
fun OrderSnapshotCover(
    coverUrl: String,
    isVideo: Boolean,
    size: Dp,
    cornerRadius: Dp = 8.dp,
) {
    // 始终用静态封面，视频仅通过底部角标区分
    val postUrl = firstStaticCoverUrl(coverUrl, null)
    // The grey background stays visible when there is no static cover URL.
    Box(
        modifier =
            Modifier
                .size(size)
                .clip(RoundedCornerShape(cornerRadius))
                .background(Color(0xFFF0F0F0)),
        contentAlignment = Alignment.TopStart,
    ) {
        if (!postUrl.isNullOrBlank()) {
            // isVideo is false because only a still image is drawn; the video marker is the
            // overlay band below.
            MediaCover(
                url = postUrl,
                modifier = Modifier.fillMaxSize(),
                isVideo = false,
                targetWidth = size,
            )
        }
        if (isVideo) {
            // A semi-transparent band along the bottom edge marks video covers.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color(0x99000000))
                        .padding(vertical = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("", color = Color.White, fontSize = 10.sp)
            }
        }
    }
}

/**
 * The server flag wins; otherwise only terminal statuses (completed, cancelled or refunded) can be
 * deleted.
 */
fun orderCanDelete(order: TradeOrderData): Boolean {
    if (order.can_delete) return true
    return when (TradeOrderStatus.from(order.status)) {
        TradeOrderStatus.COMPLETED, TradeOrderStatus.CANCELLED, TradeOrderStatus.REFUNDED -> true
        else -> false
    }
}

/**
 * Counts as an active refund when either the status is REFUND_REQUESTED or a pending amount
 * exists.
 */
fun orderCanHandleRefund(order: TradeOrderData): Boolean =
    TradeOrderStatus.from(order.status) == TradeOrderStatus.REFUND_REQUESTED ||
        order.pending_refund_amount > 0.0

/**
 * Manage and handle are mutually exclusive: manage needs refund history while nothing is currently
 * being handled.
 */
fun orderCanManageRefund(order: TradeOrderData): Boolean {
    if (orderCanHandleRefund(order)) return false
    return orderHasRefundInfo(order)
}

/**
 * True on any trace of a refund, past or present.
 */
fun orderHasRefundInfo(order: TradeOrderData): Boolean =
    order.last_refund_id > 0 ||
        order.pending_refund_amount > 0.0 ||
        order.refund_amount > 0.0 ||
        order.refund_id > 0 ||
        TradeOrderStatus.from(order.status) == TradeOrderStatus.REFUND_REQUESTED ||
        TradeOrderStatus.from(order.status) == TradeOrderStatus.REFUNDED

fun orderShowsManageRefundButton(order: TradeOrderData): Boolean = orderCanManageRefund(order)

/**
 * Only paid orders that ended as completed or cancelled offer a view of where the funds went.
 */
fun orderShowsViewFundsButton(order: TradeOrderData): Boolean {
    if (order.paid_amount <= 0.0) return false
    return when (TradeOrderStatus.from(order.status)) {
        TradeOrderStatus.COMPLETED, TradeOrderStatus.CANCELLED -> true
        else -> false
    }
}

/** 详情底栏右侧可展示的操作按钮数量 */
fun orderDetailRightActionCount(
    order: TradeOrderData,
    showApplyRefund: Boolean = true,
    showSubmitRefundEvidence: Boolean = false,
    showInlineRefundActions: Boolean = true,
): Int {
    // Counts the buttons the detail bar would show. Deciding a refund adds two buttons. The return
    // confirm/reject pair also adds two, even when only one flag is set. Example: can_cancel and
    // can_pay plus any refund info give 3, so the "more" button appears.
    var n = 0
    if (order.can_cancel) n++
    if (order.can_confirm) n++
    if (order.can_pay) n++
    if (orderShowsShip(order)) n++
    if (orderShowsConfirmReceipt(order)) n++
    if (showApplyRefund && order.can_refund) n++
    if (showInlineRefundActions) {
        if (order.can_update_refund) n++
        if (order.can_request_refund_intervene) n++
        if (order.can_cancel_refund) n++
        if (showSubmitRefundEvidence && order.can_submit_refund_evidence && order.refund_evidence_max_times > 0) n++
        if (order.can_agree_refund) n++
        if (order.can_decide_refund) n += 2
        if (order.can_confirm_refund_return || order.can_reject_refund_return) n += 2
    }
    // Handle and manage both imply refund info, so this adds one button whenever
    // orderHasRefundInfo is true.
    if (orderHasRefundInfo(order) || orderCanHandleRefund(order) || orderCanManageRefund(order)) n++
    if (orderShowsViewFundsButton(order)) n++
    return n
}

/** 右侧操作超过两个时展示「更多」按钮 */
fun orderShowsDetailActionMore(
    order: TradeOrderData,
    showApplyRefund: Boolean = true,
    showSubmitRefundEvidence: Boolean = false,
    showInlineRefundActions: Boolean = true,
): Boolean =
    orderDetailRightActionCount(
        order = order,
        showApplyRefund = showApplyRefund,
        showSubmitRefundEvidence = showSubmitRefundEvidence,
        showInlineRefundActions = showInlineRefundActions,
    ) > 2

/**
 * Always true, because orderHasMoreMenu returns true for every order.
 */
fun orderHasCardActions(order: TradeOrderData): Boolean =
    orderCanContact(order) || orderHasMoreMenu(order) ||
        order.can_cancel || order.can_confirm || order.can_pay || orderShowsShip(order) || orderShowsConfirmReceipt(order) ||
        order.can_refund || order.can_decide_refund || order.can_cancel_refund ||
        order.can_agree_refund || order.can_request_refund_intervene ||
        order.can_update_refund || order.can_confirm_refund_return ||
        order.can_reject_refund_return || orderCanManageRefund(order) || orderHasRefundInfo(order)

fun orderShowsShip(order: TradeOrderData): Boolean {
    // Pickup orders never show a ship button, even when the server allows shipping.
    return order.can_ship && order.delivery_type != TradeDeliveryType.PICKUP
}

fun orderShowsConfirmReceipt(order: TradeOrderData): Boolean {
    if (!order.can_confirm_receipt) return false
    // 已付款待发货阶段不展示确认收货
    if (order.status == TradeOrderStatus.PAID.code && order.delivery_type != TradeDeliveryType.PICKUP) return false
    return true
}

/**
 * Time at which receipt is confirmed automatically; null when the field is missing or cannot be
 * parsed.
 */
fun autoSettleDeadlineMillis(order: TradeOrderData): Long? =
    parseApiDateTimeMillis(order.auto_settle_at)

/** 待买家/卖家确认、待付款、待发货阶段：何时自动关闭 */
fun autoCloseDeadlineMillis(order: TradeOrderData): Long? =
    parseApiDateTimeMillis(order.auto_close_at)

/** 待收货阶段且有自动确认时间时需要倒计时 */
fun orderNeedsConfirmReceiptCountdown(order: TradeOrderData): Boolean =
    orderIsPendingReceive(order) && autoSettleDeadlineMillis(order) != null

/** 待买家/卖家确认 */
private fun orderIsAwaitingConfirm(order: TradeOrderData): Boolean =
    when (TradeOrderStatus.from(order.status)) {
        TradeOrderStatus.PENDING_BUYER_CONFIRM, TradeOrderStatus.PENDING_SELLER_CONFIRM -> true
        else -> false
    }

/**
 * Unlike PAID, this stage does not depend on delivery type.
 */
private fun orderIsPendingPayment(order: TradeOrderData): Boolean =
    TradeOrderStatus.from(order.status) == TradeOrderStatus.PENDING_PAYMENT

/**
 * PAID counts as pending shipment only for non-pickup orders.
 */
private fun orderIsPendingShip(order: TradeOrderData): Boolean =
    TradeOrderStatus.from(order.status) == TradeOrderStatus.PAID && order.delivery_type != TradeDeliveryType.PICKUP

/**
 * PAID is split by delivery type: pickup orders wait for the buyer to collect, while express
 * orders reach this stage only at SHIPPED.
 */
private fun orderIsPendingReceive(order: TradeOrderData): Boolean =
    when (TradeOrderStatus.from(order.status)) {
        TradeOrderStatus.SHIPPED -> true
        TradeOrderStatus.PAID -> order.delivery_type == TradeDeliveryType.PICKUP
        else -> false
    }

/**
 * Covers every stage that orderSelfActionHint turns into a countdown by status; refund-only rights
 * are not included.
 */
fun orderNeedsSelfActionCountdown(order: TradeOrderData): Boolean =
    orderIsAwaitingConfirm(order) ||
        orderIsPendingPayment(order) ||
        orderIsPendingShip(order) ||
        orderIsPendingReceive(order)

fun formatConfirmReceiptCountdown(deadlineMillis: Long?, nowMillis: Long): String =
    formatAutoAfter(deadlineMillis, nowMillis, "")

/**
 * Returns only the action text when the deadline is null or has passed; otherwise the remaining
 * time followed by the action text.
 */
private fun formatAutoAfter(
    deadlineMillis: Long?,
    nowMillis: Long,
    autoAction: String,
): String {
    if (deadlineMillis == null) return "$autoAction"
    return formatRemainWindowText(deadlineMillis, nowMillis)?.let { "$it$autoAction" } ?: "$autoAction"
}

fun orderConfirmReceiptAction(order: TradeOrderData): String = ""

/**
 * Pickup orders ask whether the goods were collected; all other orders ask whether they arrived.
 */
fun orderConfirmReceiptDialogTitle(order: TradeOrderData): String =
    if (order.delivery_type == TradeDeliveryType.PICKUP) "确认已取到货？" else "确认已到货？"

fun orderConfirmReceiptDialogMessage(order: TradeOrderData): String =
    if (order.delivery_type == TradeDeliveryType.PICKUP) {
        "确认取到货后，托管货款将付款给卖家。"
    } else {
        "确认到货后，托管货款将付款给卖家。"
    }

/**
 * Only relevant when confirming is allowed: a buyer confirming an express order, or a seller
 * confirming a pickup order, needs an address. Any other role or delivery type never blocks on it.
 */
fun orderConfirmNeedsAddress(order: TradeOrderData): Boolean {
    if (!order.can_confirm) return false
    val buyerShip = order.my_role == "buyer" && order.delivery_type == TradeDeliveryType.EXPRESS
    val sellerPickup = order.my_role == "seller" && order.delivery_type == TradeDeliveryType.PICKUP
    if (!buyerShip && !sellerPickup) return false
    return order.address.isBlank()
}

/**
 * 订单进行中的时限提示（待确认/付款/发货/收货/退款等）。
 */
fun orderSelfActionHint(
    order: TradeOrderData,
    addressBlank: Boolean = false,
    nowMillis: Long = System.currentTimeMillis(),
): String? =
    when {
        // Status stages are checked before refund rights, so an order in one of these stages shows
        // its countdown even when refund flags are set. Confirm, payment and shipping stages count
        // down to auto_close_at.
        orderIsAwaitingConfirm(order) ->
            formatAutoAfter(autoCloseDeadlineMillis(order), nowMillis, "")
        orderIsPendingPayment(order) ->
            formatAutoAfter(autoCloseDeadlineMillis(order), nowMillis, "")
        orderIsPendingShip(order) ->
            formatAutoAfter(autoCloseDeadlineMillis(order), nowMillis, "")
        // The receive stage counts down to auto_settle_at instead of auto_close_at.
        orderIsPendingReceive(order) ->
            formatAutoAfter(autoSettleDeadlineMillis(order), nowMillis, "")
        // Refund rights only matter outside the status stages; among them only deciding a refund,
        // or submitting evidence while the evidence limit is positive, returns text.
        order.can_decide_refund -> ""
        order.can_update_refund -> null
        order.can_submit_refund_evidence && order.refund_evidence_max_times > 0 -> "平台处理中，可提交凭证"
        order.can_agree_refund || order.can_request_refund_intervene -> null
        else -> null
    }
