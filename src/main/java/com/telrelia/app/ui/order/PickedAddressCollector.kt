/*
 * On each emission it takes the address the user picked from saved state, if there is one, and
 * copies it into the order screen's local address state. If the picked address lacks a real name,
 * it shows a toast and sends the user to edit or pick again.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState
import androidx.lifecycle.SavedStateHandle
import com.telrelia.app.ui.address.consumePickedAddress
import com.telrelia.app.ui.components.AppToast
import kotlinx.coroutines.flow.FlowCollector

internal class PickedAddressCollector(
    private val savedStateHandle: SavedStateHandle,
    private val onEditAddress: (Long) -> Unit,
    private val onPickAddress: () -> Unit,
    private val localAddressId: MutableState<Long>,
    private val localAddress: MutableState<String>,
    private val localLat: MutableState<Double>,
    private val localLng: MutableState<Double>,
    private val addressTouched: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // When there is no picked address, it returns with no state changed.
        val picked = savedStateHandle.consumePickedAddress() ?: return
        localAddressId.value = picked.addressId
        localAddress.value = picked.snapshot
        // Missing coordinates are stored as NaN, so readers must test them with isNaN(), since NaN
        // never equals itself.
        localLat.value = picked.latitude ?: Double.NaN
        localLng.value = picked.longitude ?: Double.NaN
        addressTouched.value = true
        if (orderAddressNameMissing(picked.snapshot)) {
            AppToast.show("请修改地址信息，填写真实姓名")
            // A positive id opens that address for editing. A zero or negative id opens the picker
            // instead.
            if (picked.addressId > 0L) onEditAddress(picked.addressId) else onPickAddress()
        }
        return Unit
    }
}
