/*
 * Adapts the view model's keyword update into a one-argument callback value.
 */
package com.telrelia.app.ui.company

private class CompanyInviteUpdateKeyword(
    private val viewModel: CompanyInviteViewModel
) : (String) -> Unit {
    override fun invoke(keyword: String) {
        viewModel.updateKeyword(keyword)
    }
}
