/*
 * Click handler that opens editing for this row by passing its address_id to onEdit.
 */
package com.telrelia.app.ui.address

import com.telrelia.app.data.api.UserAddressData

internal class EditClickHandler(
    private val onEdit: (Long) -> Unit,
    private val item: UserAddressData
) : () -> Unit {
    override fun invoke() {
        onEdit(item.address_id)
    }
}
