/*
 * Deletes the address through the view model. On success it shows a toast and goes back, and on
 * failure it shows the error.
 */
package com.telrelia.app.ui.address

import com.telrelia.app.ui.components.AppToast

internal class DeleteAddressAction(
    private val vm: AddressEditViewModel,
    private val onBack: () -> Unit
) {
    suspend fun execute() {
        vm.delete()
            .onSuccess {
                AppToast.show("已删除")
                onBack()
            }
            .onFailure {
                // A failure without a message falls back to a fixed text.
                AppToast.show(it.message ?: "删除失败")
            }
    }
}
