/*
 * A one-argument callback that forwards the chosen search type to the view model's setSearchType.
 */
package com.telrelia.app.ui.search

internal class SearchTypeSetter(private val viewModel: SearchResultViewModel) : (Int) -> Unit {
    override fun invoke(type: Int) {
        viewModel.setSearchType(type)
    }
}
