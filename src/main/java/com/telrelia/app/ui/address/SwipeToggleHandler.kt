/*
 * Records which address row has its swipe actions open: opening stores this row's id, closing
 * stores 0, meaning none is open.
 */
package com.telrelia.app.ui.address

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.UserAddressData

internal class SwipeToggleHandler(
    private val item: UserAddressData,
    private val openedSwipeId: MutableState<Long>
) : (Boolean) -> Unit {
    override fun invoke(isOpen: Boolean) {
        openedSwipeId.value = if (isOpen) item.address_id else 0L
    }
}
