/*
 * Draws one favorites info row: it casts the indexed item, reads manage mode and selection from
 * the shared state, and passes them with remembered callbacks to FavoriteInfoRow.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.telrelia.app.data.api.FavoriteInfoItem

private class IndexedItemContent(
    private val items: List<Any?>,
    private val stateDelegate: State<FavoritesUiState>,
    private val viewModel: FavoritesViewModel,
    private val onOpenInfo: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if the entry is not a FavoriteInfoItem.
        val item = items[index] as FavoriteInfoItem
        // Only the first row has no top gap: index 0 gets 0.dp, while index 3 gets 6.dp.
        val topPadding = if (index == 0) 0.dp else 6.dp
        val manageMode = stateDelegate.value.manageMode
        val selected = stateDelegate.value.selectedIds.contains(item.info_id)
        // Remembered on its inputs, so recomposition reuses the same handler until one of those
        // inputs changes.
        val onClick = remember(stateDelegate, viewModel, item, onOpenInfo) { InfoItemClickAction(viewModel, item, onOpenInfo, stateDelegate) }
        val onSelect = remember(viewModel, item) { InfoItemSelectAction(viewModel, item) }
        FavoriteInfoRow(
            item,
            topPadding,
            manageMode,
            selected,
            onClick,
            onSelect,
        )
    }
}
