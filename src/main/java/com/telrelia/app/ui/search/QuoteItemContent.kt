/*
 * Renders the quote row at a lazy list index, with a click that opens that item's quote history.
 */
package com.telrelia.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.telrelia.app.data.api.QuoteListItem

internal class QuoteItemContent(
    private val items: List<QuoteListItem>,
    private val onOpenQuoteHistory: (Int) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // Remembered per item and callback, so a new click action is built only when either of
        // them changes.
        val onClick = remember(item, onOpenQuoteHistory) {
            QuoteHistoryClickAction(item, onOpenQuoteHistory)
        }
        SearchResultQuoteRow(
            item = item,
            onClick = onClick,
        )
    }
}
