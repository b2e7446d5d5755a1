/*
 * Renders the refund at index in the picker list as an OrderRefundPickRow, together with the order
 * and peer details.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundListItem

/** 退款选择弹窗中单条退款记录的行内容 */
@Composable
private fun LazyItemScope.OrderRefundPickItemContent(
    items: List<TradeRefundListItem>,
    index: Int,
    order: TradeOrderData,
    peerName: String,
    peerAvatar: String?,
    onOpenRefund: (TradeRefundListItem) -> Unit,
) {
    val item = items[index]
    // Keyed on the callback and the item, so the row gets the same click lambda across
    // recompositions until either changes.
    val itemOpen = remember(onOpenRefund, item) { { onOpenRefund(item) } }
    OrderRefundPickRow(order, item, peerName, peerAvatar, itemOpen)
}
