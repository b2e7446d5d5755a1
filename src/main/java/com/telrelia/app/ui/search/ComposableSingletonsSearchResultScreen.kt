/*
 * Keeps one shared lazy-list item lambda that draws SearchQuoteResultHeader for the quote results
 * list.
 */
package com.telrelia.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 行情结果列表的表头项 */
internal object ComposableSingletonsSearchResultScreen {
    val quoteResultHeader: @Composable LazyItemScope.() -> Unit = {
        SearchQuoteResultHeader()
    }
}
