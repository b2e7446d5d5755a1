/*
 * Draws one invite list row by index, taking the user from items and the current selection from
 * vm.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.UserSearchResultItem

// Renders one search result row followed by a thin divider.
private class CompanyInviteItemContent(
    private val items: List<UserSearchResultItem>,
    private val vm: CompanyInviteViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val user = items[index]
        // The row is marked selected when its user_id matches vm.selectedUser's, and tapping it
        // selects that user.
        InviteUserRow(
            item = user,
            selected = vm.selectedUser?.user_id == user.user_id,
            onClick = { vm.selectUser(user) }
        )
        HorizontalDivider(thickness = 0.5.dp, color = InviteDialogLine)
    }
}
