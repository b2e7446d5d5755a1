/*
 * Click handler that marks this row's address as awaiting deletion by storing it in the shared
 * pending state.
 */
package com.telrelia.app.ui.address

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.UserAddressData

internal class DeleteRequestHandler(
    private val item: UserAddressData,
    private val pendingDelete: MutableState<UserAddressData?>
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = item
    }
}
