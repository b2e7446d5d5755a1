/*
 * Click callback that marks an item for deletion by writing its info_id into shared mutable state
 * that callers observe.
 */
package com.telrelia.app.ui.mine

import androidx.compose.runtime.MutableState

import com.telrelia.app.data.api.MyPublishItem

internal class DeleteAction(
    private val item: MyPublishItem,
    private val deleteId: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        deleteId.value = item.info_id
    }
}
