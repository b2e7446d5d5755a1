/*
 * A one-argument callback that passes each typed keyword straight to the view model's
 * setKeywordInput.
 */
package com.telrelia.app.ui.mine

private class SetKeywordInputFunction(
    private val viewModel: FavoritesViewModel,
) : Function1<String, Unit> {
    override fun invoke(
        keyword: String,
    ) {
        viewModel.setKeywordInput(keyword)
    }
}
