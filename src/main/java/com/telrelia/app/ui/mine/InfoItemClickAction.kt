/*
 * Click handler for a favorite info row that toggles its selection in manage mode and otherwise
 * opens the info by its id.
 */
package com.telrelia.app.ui.mine

import androidx.compose.runtime.State

import com.telrelia.app.data.api.FavoriteInfoItem

internal class InfoItemClickAction(
    private val viewModel: FavoritesViewModel,
    private val item: FavoriteInfoItem,
    private val onOpenInfo: (Int) -> Unit,
    private val stateDelegate: State<FavoritesUiState>,
) : Function0<Unit> {
    override fun invoke() {
        // The mode is read when the click happens, so a later mode switch still takes effect.
        if (stateDelegate.value.manageMode) {
            viewModel.toggleSelect(item.info_id)
        } else {
            onOpenInfo(item.info_id)
        }
    }
}
