/*
 * Selection callback for a favorite company row that toggles its company_id whatever the current
 * mode is.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.FavoriteCompanyItem

internal class CompanyItemSelectAction(
    private val viewModel: FavoritesViewModel,
    private val item: FavoriteCompanyItem,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleSelect(item.company_id)
    }
}
