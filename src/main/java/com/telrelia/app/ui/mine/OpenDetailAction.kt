/*
 * Click callback that forwards the captured item's info_id to the open-detail handler.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.MyPublishItem

internal class OpenDetailAction(
    private val onOpenDetail: (Int) -> Unit,
    private val item: MyPublishItem,
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(item.info_id)
    }
}
