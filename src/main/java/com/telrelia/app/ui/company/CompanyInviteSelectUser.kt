/*
 * Binds one search result to the view model, so that invoking this callback selects that user.
 */
package com.telrelia.app.ui.company

import com.telrelia.app.data.api.UserSearchResultItem

private class CompanyInviteSelectUser(
    private val viewModel: CompanyInviteViewModel,
    private val user: UserSearchResultItem
) : () -> Unit {
    override fun invoke() {
        viewModel.selectUser(user)
    }
}
