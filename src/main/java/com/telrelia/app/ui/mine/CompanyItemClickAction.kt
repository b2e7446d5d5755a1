/*
 * Click handler for a favorite company row that toggles its selection in manage mode and otherwise
 * opens the company by its id.
 */
package com.telrelia.app.ui.mine

import androidx.compose.runtime.State

import com.telrelia.app.data.api.FavoriteCompanyItem

internal class CompanyItemClickAction(
    private val viewModel: FavoritesViewModel,
    private val item: FavoriteCompanyItem,
    private val onOpenCompany: (Int) -> Unit,
    private val stateDelegate: State<FavoritesUiState>,
) : Function0<Unit> {
    override fun invoke() {
        // The mode is read when the click happens, so a later mode switch still takes effect.
        if (stateDelegate.value.manageMode) {
            viewModel.toggleSelect(item.company_id)
        } else {
            onOpenCompany(item.company_id)
        }
    }
}
