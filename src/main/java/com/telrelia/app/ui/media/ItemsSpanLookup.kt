/*
 * Turns a per-item span function into the index-based form a lazy grid uses: the item at the index
 * is passed to span, with the grid's span scope as receiver.
 */
package com.telrelia.app.ui.media

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemsSpanLookup(
    val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(scope, items[index])
    }
}
