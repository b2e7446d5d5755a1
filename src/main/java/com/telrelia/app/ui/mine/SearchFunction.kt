/*
 * A no-argument callback that runs the view model's search.
 */
package com.telrelia.app.ui.mine

private class SearchFunction(
    private val viewModel: FavoritesViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.search()
    }
}
