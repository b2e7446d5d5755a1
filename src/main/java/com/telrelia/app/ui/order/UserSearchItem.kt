/*
 * Draws one row of the user search results, looked up by index, with a half-dp divider under it.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.telrelia.app.data.api.UserSearchResultItem

@Composable
internal fun UserSearchItem(
    scope: LazyItemScope,
    index: Int,
    items: List<UserSearchResultItem>,
    onUserSelected: (UserSearchResultItem) -> Unit,
    onDismiss: () -> Unit,
) {
    // index must lie within items, or the lookup throws.
    val user = items[index]
    // Selecting a row reports the user and closes the dialog
    UserSearchResultItemRow(user, {
        onUserSelected(user)
        // Runs after onUserSelected, so the choice is passed on first.
        onDismiss()
    })
    HorizontalDivider(thickness = 0.5.dp, color = UserSearchLine)
}
