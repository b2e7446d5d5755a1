/*
 * Renders one favourite-company row by index, feeding it the manage-mode flag and selection from
 * the shared favourites state and routing clicks and long presses to the view model.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.FavoriteCompanyItem

private class FavoriteCompanyItemContent(
    private val items: List<FavoriteCompanyItem>,
    private val state: State<FavoritesUiState>,
    private val vm: FavoritesViewModel,
    private val onOpenCompany: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Row 0 gets no top gap, others 6.dp; selection is company_id membership in selectedIds.
        FavoriteCompanyRow(
            item = item,
            topPadding = if (index == 0) 0.dp else 6.dp,
            manageMode = state.value.manageMode,
            selected = item.company_id in state.value.selectedIds,
            onClick = CompanyItemClickAction(vm, item, onOpenCompany, state),
            onCheck = CompanyItemSelectAction(vm, item),
        )
    }
}
