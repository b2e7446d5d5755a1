/*
 * Adds one RefundPickRow per refund to a lazy list, giving every row the same order data, payment
 * label and payment method path, so a tap passes just that refund to onPick; refund keys must stay
 * unique within the list.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundListItem

// Fills a lazy list with refund pick entries, keyed by refund id, and ends it
// with a trailing spacer.
private fun LazyListScope.refundPickItems(
    list: List<TradeRefundListItem>,
    data: TradeOrderData,
    paymentLabel: String,
    paymentMethodPath: String,
    onPick: (TradeRefundListItem) -> Unit,
) {
    // Entries without a positive refund id fall back to their hash code as key.
    items(list, key = { refund ->
        refund.refund_id.takeIf { it > 0L } ?: refund.hashCode().toLong()
    }) { refund ->
        RefundPickRow(
            item = refund,
            data = data,
            paymentLabel = paymentLabel,
            paymentMethodPath = paymentMethodPath,
            onClick = { onPick(refund) },
        )
    }
    // This spacer is added after the loop, so it is always last, and an empty refund list still
    // leaves a 24dp gap.
    item { Spacer(Modifier.height(24.dp)) }
}
