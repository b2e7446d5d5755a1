/*
 * Emits one swipe-reveal row per address into a lazy list, where every row's revealed state comes
 * from the shared openedSwipeId and delete requests go through pendingDelete.
 */
package com.telrelia.app.ui.address

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.telrelia.app.data.api.UserAddressData

internal fun LazyListScope.addressListItems(
    items: List<UserAddressData>,
    openedSwipeId: MutableState<Long>,
    pendingDelete: MutableState<UserAddressData?>,
    selectMode: Boolean,
    onSelected: (UserAddressData) -> Unit,
    onEdit: (Long) -> Unit,
) {
    items(items) { item ->
        SwipeRevealDeleteRow(
            revealed = openedSwipeId.value == item.address_id,
            onRevealChanged = remember(item) { SwipeToggleHandler(item, openedSwipeId) },
            onDelete = remember(item) { DeleteRequestHandler(item, pendingDelete) },
        ) {
            AddressCardContent(item, selectMode, onSelected, onEdit, openedSwipeId)()
        }
    }
}
