/*
 * Selection callback for a favorite user row that toggles its user_id whatever the current mode
 * is.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.FavoriteUserItem

internal class UserItemSelectAction(
    private val viewModel: FavoritesViewModel,
    private val item: FavoriteUserItem,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleSelect(item.user_id)
    }
}
