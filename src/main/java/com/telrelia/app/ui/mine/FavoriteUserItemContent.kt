/*
 * Renders one favourite-user row by index, taking manage mode and selection from the shared
 * favourites state and sending taps and long presses to the view model.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.FavoriteUserItem

private class FavoriteUserItemContent(
    private val items: List<FavoriteUserItem>,
    private val state: State<FavoritesUiState>,
    private val vm: FavoritesViewModel,
    private val onOpenUserProfile: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Index 0 has no top gap, others 6.dp; the click lambda reads state.value at tap time, not
        // at composition.
        FavoriteUserRow(
            item = item,
            topPadding = if (index == 0) 0.dp else 6.dp,
            manageMode = state.value.manageMode,
            selected = item.user_id in state.value.selectedIds,
            onClick = UserItemClickAction(vm, item, onOpenUserProfile, state),
            onCheck = UserItemSelectAction(vm, item),
        )
    }
}
