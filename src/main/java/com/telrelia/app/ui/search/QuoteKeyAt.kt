/*
 * Maps a list index to the key that the given function computes for the quote at that index.
 */
package com.telrelia.app.ui.search

import com.telrelia.app.data.api.QuoteListItem

internal class QuoteKeyAt(
    private val key: (QuoteListItem) -> Any,
    private val items: List<QuoteListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
