/*
 * Renders one lazy-list row by index as either a month header or a bill row that opens its order
 * when clicked.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class BillListItemContent(
    private val items: List<BillListEntry>,
    private val onOpenOrder: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (val row = items[index]) {
            is BillListEntry.Month -> BillMonthHeader(row)
            is BillListEntry.Item -> BillRow(row.item) {
                val key = row.item.orderKey()
                // A key of zero or below opens nothing, so that click is ignored.
                if (key > 0L) onOpenOrder(key)
            }
        }
    }
}
