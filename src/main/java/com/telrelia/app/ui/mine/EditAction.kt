/*
 * Edit callback that passes the item's info_type first and its info_id second, matching onEdit's
 * parameter order.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.MyPublishItem

internal class EditAction(
    private val onEdit: (Int, Int) -> Unit,
    private val item: MyPublishItem,
) : () -> Unit {
    override fun invoke() {
        onEdit(item.info_type, item.info_id)
    }
}
