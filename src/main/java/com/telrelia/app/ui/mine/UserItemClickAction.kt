/*
 * Click handler for a favorite user row that toggles its selection in manage mode and otherwise
 * opens that user's profile by id.
 */
package com.telrelia.app.ui.mine

import androidx.compose.runtime.State

import com.telrelia.app.data.api.FavoriteUserItem

internal class UserItemClickAction(
    private val viewModel: FavoritesViewModel,
    private val item: FavoriteUserItem,
    private val onOpenUserProfile: (Int) -> Unit,
    private val stateDelegate: State<FavoritesUiState>,
) : Function0<Unit> {
    override fun invoke() {
        // The mode is read when the click happens, so a later mode switch still takes effect.
        if (stateDelegate.value.manageMode) {
            viewModel.toggleSelect(item.user_id)
        } else {
            onOpenUserProfile(item.user_id)
        }
    }
}
