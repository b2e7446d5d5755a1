/*
 * A no-argument callback that forwards to the view model's clearKeyword.
 */
package com.telrelia.app.ui.mine

private class ClearKeywordFunction(
    private val viewModel: FavoritesViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.clearKeyword()
    }
}
