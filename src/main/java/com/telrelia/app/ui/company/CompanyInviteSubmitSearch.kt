/*
 * Turns the view model's search submission into a no-argument callback object.
 */
package com.telrelia.app.ui.company

private class CompanyInviteSubmitSearch(
    private val viewModel: CompanyInviteViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.submitSearch()
    }
}
