/*
 * Reacts to each emission, ignoring its value, by reading any picked address from saved state into
 * the id and text states. If that address lacks a real name, it toasts and reroutes the user.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState
import androidx.lifecycle.SavedStateHandle

import com.telrelia.app.ui.address.consumePickedAddress
import com.telrelia.app.ui.components.AppToast

import kotlinx.coroutines.flow.FlowCollector

private class PickedAddressCollector(
    private val savedStateHandle: SavedStateHandle,
    private val onEditAddress: (Long) -> Unit,
    private val onPickAddress: () -> Unit,
    private val addressIdState: MutableState<Long>,
    private val addressTextState: MutableState<String>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val (addressId, address) = savedStateHandle.consumePickedAddress() ?: return
        addressIdState.value = addressId
        addressTextState.value = address
        if (orderAddressNameMissing(address)) {
            AppToast.show("请修改地址信息，填写真实姓名")
            // A positive id means a saved address can be edited; otherwise the picker reopens.
            if (addressId > 0L) onEditAddress(addressId) else onPickAddress()
        }
    }
}
