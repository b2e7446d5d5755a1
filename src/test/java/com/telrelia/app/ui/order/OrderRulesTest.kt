/*
 * Checks the order list tabs, the actions each order status offers, and the refund rules by
 * building TradeOrderData values directly and asserting on the rule functions, without the stub
 * server or any UI. Each test stands alone and needs no setup. The only shared piece is the tab
 * helper, which turns a tab label into its entry in orderListTabs.
 */
package com.telrelia.app.ui.order

import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The order and refund rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class OrderRulesTest {
    /**
     * Looks up the label through orderListTabIndex, and an unknown label gives index 0 (see the
     * last assertion below). So a mistyped label quietly tests the first tab instead of failing.
     */
    private fun tab(label: String) = orderListTabs[orderListTabIndex(label)]

    // Which tab an order of each status falls under, and what each tab asks the server for.
    @Test
    fun tabsFilterOrdersByStatusAndDelivery() {
        // The 全部 tab sends no status filter, while the other tabs send their own status query
        // strings.
        assertNull(tab("全部").statusQuery)
        assertEquals("0,1", tab("待确认").statusQuery)
        assertEquals("pending_ship", tab("待发货").statusQuery)
        // Status alone doesn't decide the tab: a paid order (status 3) sent by express
        // (delivery_type 0) waits to ship, but a paid pickup order (delivery_type 1) already
        // counts as awaiting receipt, like a shipped order (status 4).
        val paidExpress = TradeOrderData(status = 3, delivery_type = 0)
        val paidPickup = TradeOrderData(status = 3, delivery_type = 1)
        val shipped = TradeOrderData(status = 4, delivery_type = 0)
        assertTrue(tab("待发货").matches(paidExpress))
        assertFalse(tab("待发货").matches(paidPickup))
        assertTrue(tab("待收货").matches(paidPickup))
        assertTrue(tab("待收货").matches(shipped))
        assertFalse(tab("待收货").matches(paidExpress))
        assertTrue(tab("退款/售后").matches(TradeOrderData(status = 6)))
        assertTrue(tab("已关闭").matches(TradeOrderData(status = 8)))
        assertEquals(0, orderListTabIndex("没有这个"))
    }

    // The card and bottom-bar actions each status offers.
    @Test
    fun actionsFollowStatusAndFlags() {
        // Delivery type gates both buttons. At status 3, the ship button needs express delivery as
        // well as can_ship, and confirm receipt needs pickup. At status 4, confirm receipt shows
        // for express too.
        assertTrue(orderShowsShip(TradeOrderData(status = 3, can_ship = true)))
        assertFalse(orderShowsShip(TradeOrderData(status = 3, delivery_type = 1, can_ship = true)))
        assertFalse(orderShowsConfirmReceipt(TradeOrderData(status = 3, can_confirm_receipt = true)))
        assertTrue(orderShowsConfirmReceipt(TradeOrderData(status = 3, delivery_type = 1, can_confirm_receipt = true)))
        assertTrue(orderShowsConfirmReceipt(TradeOrderData(status = 4, can_confirm_receipt = true)))
        // Deleting is allowed at statuses 5 and 8 but not at 2.
        assertTrue(orderCanDelete(TradeOrderData(status = 5)))
        assertTrue(orderCanDelete(TradeOrderData(status = 8)))
        assertFalse(orderCanDelete(TradeOrderData(status = 2)))
        // At status 6 the refund can be handled but not managed. A status 5 order that carries a
        // last_refund_id can be managed.
        assertTrue(orderCanHandleRefund(TradeOrderData(status = 6)))
        assertFalse(orderCanManageRefund(TradeOrderData(status = 6)))
        assertTrue(orderCanManageRefund(TradeOrderData(status = 5, last_refund_id = 3)))
    }

    // The stored refund reason keeps its media addresses apart from the text, and the amount
    // shown is the focused refund's.
    @Test
    fun refundReasonPackingAndAmounts() {
        val packed = packRefundReason("已收到货 · 数量不足\n少了一包", listOf(" https://m/a.png ", ""))
        val parsed = parsePackedRefundReason(packed)
        assertEquals("已收到货 · 数量不足\n少了一包", parsed.text)
        assertEquals(listOf("https://m/a.png"), parsed.mediaUrls)
        assertEquals("已收到货 · 数量不足\n少了一包", parsed.displayText)
        // An address written inside an unpacked reason stays part of the text and is not split out
        // as media.
        assertEquals("见图 https://m/a.png", parsePackedRefundReason("见图 https://m/a.png").text)

        // refund_id 2 picks the second refund, so the payable amount is its 7.0 rather than the
        // pending 9.0.
        val order = TradeOrderData(
            refund_id = 2,
            pending_refund_amount = 9.0,
            refunds = listOf(TradeRefundItem(refund_id = 1, amount = 5.0), TradeRefundItem(refund_id = 2, amount = 7.0)),
        )
        assertEquals(7.0, refundPayableAmount(order), 0.001)
        // With no refund entries to match, the amount falls back to pending_refund_amount.
        assertEquals(9.0, refundPayableAmount(order.copy(refunds = emptyList())), 0.001)
    }
}
