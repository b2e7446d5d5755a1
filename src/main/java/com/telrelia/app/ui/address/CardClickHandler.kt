/*
 * Decides what a tap on an address card does, reading the shared open-swipe id at tap time.
 */
package com.telrelia.app.ui.address

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.UserAddressData

internal class CardClickHandler(
    private val item: UserAddressData,
    private val selectMode: Boolean,
    private val onSelected: (UserAddressData) -> Unit,
    private val onEdit: (Long) -> Unit,
    private val openedSwipeId: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        // A tap on the row whose swipe is open only closes it; otherwise select mode hands the
        // item to onSelected and normal mode opens editing by id.
        if (openedSwipeId.value == item.address_id) {
            openedSwipeId.value = 0L
        } else if (selectMode) {
            onSelected(item)
        } else {
            onEdit(item.address_id)
        }
    }
}
