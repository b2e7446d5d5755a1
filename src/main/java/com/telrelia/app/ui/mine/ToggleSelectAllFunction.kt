/*
 * A no-argument callback that forwards to the view model's toggleSelectAll.
 */
package com.telrelia.app.ui.mine

private class ToggleSelectAllFunction(
    private val viewModel: FavoritesViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleSelectAll()
    }
}
