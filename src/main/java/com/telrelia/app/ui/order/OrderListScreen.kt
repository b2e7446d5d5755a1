/*
 * Holds the order list screen's colours, a text style for info lines and its fixed tab list. Each
 * tab filters orders by trade status codes, by a named list kind, or not at all. Callers read the
 * tabs through a public getter and map a label back to its index.
 */
package com.telrelia.app.ui.order

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import com.telrelia.app.data.api.TradeOrderStatus

// Colour values, the text style for order info lines, and the list of order tabs
// for the order list screen.
private val PageBg = Color(0xFFF5F6F8)
private val InputBg = Color(0xFFF7F9FC)
private val InputBorder = Color(0xFFDBE1EA)
/**
 * Turning off includeFontPadding drops the extra top and bottom font padding, so the info lines
 * sit tightly.
 */
private val OrderInfoLineStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))

/**
 * List position is the tab index. The first tab sets neither status codes nor a list kind.
 */
private val OrderListTabs = listOf(
    OrderListTab("全部"),
    OrderListTab("待确认", statusCodes = listOf(TradeOrderStatus.PENDING_BUYER_CONFIRM.code, TradeOrderStatus.PENDING_SELLER_CONFIRM.code)),
    OrderListTab("待付款", statusCodes = listOf(TradeOrderStatus.PENDING_PAYMENT.code)),
    OrderListTab("待发货", orderListKind = "pending_ship"),
    OrderListTab("待收货", orderListKind = "pending_receive"),
    OrderListTab("退款/售后", statusCodes = listOf(TradeOrderStatus.REFUND_REQUESTED.code, TradeOrderStatus.REFUNDED.code)),
    OrderListTab("已完成", statusCodes = listOf(TradeOrderStatus.COMPLETED.code)),
    OrderListTab("已关闭", statusCodes = listOf(TradeOrderStatus.CANCELLED.code))
)

val orderListTabs: List<OrderListTab>
    get() = OrderListTabs

// Falls back to the first tab when no tab has the given label.
fun orderListTabIndex(label: String): Int {
    // indexOfFirst returns -1 for an unknown label, and coerceAtLeast turns that into 0. With
    // duplicate labels, the earliest tab wins.
    return OrderListTabs.indexOfFirst { it.label == label }.coerceAtLeast(0)
}
