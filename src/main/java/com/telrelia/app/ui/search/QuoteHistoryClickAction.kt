/*
 * A click callback that opens the quote history for its item.
 */
package com.telrelia.app.ui.search

import com.telrelia.app.data.api.QuoteListItem

internal class QuoteHistoryClickAction(
    private val item: QuoteListItem,
    private val onOpenQuoteHistory: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Ids of zero or below are skipped, so the click does nothing for them.
        if (item.price_futures_id > 0) onOpenQuoteHistory(item.price_futures_id)
    }
}
