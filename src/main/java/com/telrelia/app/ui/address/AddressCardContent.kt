/*
 * Renders one address card by building its tap and edit handlers and passing both to AddressCard.
 */
package com.telrelia.app.ui.address

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telrelia.app.data.api.UserAddressData

internal class AddressCardContent(
    private val item: UserAddressData,
    private val selectMode: Boolean,
    private val onSelected: (UserAddressData) -> Unit,
    private val onEdit: (Long) -> Unit,
    private val openedSwipeId: MutableState<Long>
) {
    @Composable
    operator fun invoke() {
        // Keyed on the item, selectMode and both callbacks, so a handler is rebuilt only when one
        // changes; openedSwipeId is not a key because the handler reads its value on each tap.
        val onClick = remember(
            item,
            selectMode,
            onSelected,
            onEdit
        ) {
            CardClickHandler(
                item = item,
                selectMode = selectMode,
                onSelected = onSelected,
                onEdit = onEdit,
                openedSwipeId = openedSwipeId
            )
        }
        // Rebuilt only when onEdit or the item changes, keeping the same handler across
        // recompositions otherwise.
        val onEditClick = remember(onEdit, item) {
            EditClickHandler(
                onEdit = onEdit,
                item = item
            )
        }
        AddressCard(item, onClick, onEditClick)
    }
}
