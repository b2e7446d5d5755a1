/*
 * Selection callback for a favorite info row that toggles its info_id whatever the current mode
 * is.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.FavoriteInfoItem

internal class InfoItemSelectAction(
    private val viewModel: FavoritesViewModel,
    private val item: FavoriteInfoItem,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleSelect(item.info_id)
    }
}
