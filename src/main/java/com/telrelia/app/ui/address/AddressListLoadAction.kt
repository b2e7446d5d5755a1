/*
 * Wraps a suspend reload of the address list as a callable object, handing its scope, list,
 * loading flag, error text and repository to the scope's reloadAddressList extension.
 */
package com.telrelia.app.ui.address

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.UserAddressData
import com.telrelia.app.data.repository.AddressRepository
import kotlinx.coroutines.CoroutineScope

private class AddressListLoadAction(
    private val scope: CoroutineScope,
    private val items: MutableState<List<UserAddressData>>,
    private val loading: MutableState<Boolean>,
    private val repo: AddressRepository,
    private val error: MutableState<String>
) {
    suspend operator fun invoke() {
        // Every call forwards the same captured states, so repeated reloads update one shared
        // list.
        scope.reloadAddressList(items, loading, repo, error)
    }
}
