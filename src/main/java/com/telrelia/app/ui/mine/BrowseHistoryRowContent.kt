/*
 * Draws one grid row of a lazy list. The index picks a list of company items, which
 * BrowseHistoryGridRow lays out using the given info-opening callback.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.CompanyListInfoItem

class BrowseHistoryRowContent(
    private val items: List<List<CompanyListInfoItem>>,
    private val onOpenInfo: (Int) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(lazyItemScope: LazyItemScope, idx: Int) {
        BrowseHistoryGridRow(rowItems = items[idx], onOpenInfo = onOpenInfo)
        // Each cell draws its own bottom gap, which keeps consecutive rows 8 dp apart.
        Spacer(Modifier.height(8.dp))
    }
}
