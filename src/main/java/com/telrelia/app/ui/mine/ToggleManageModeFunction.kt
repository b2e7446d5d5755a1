/*
 * A no-argument callback that forwards to the view model's toggleManageMode.
 */
package com.telrelia.app.ui.mine

private class ToggleManageModeFunction(
    private val viewModel: FavoritesViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleManageMode()
    }
}
