/*
 * Wraps a suspend reload of the address list as a callable object, handing its scope, list,
 * loading flag, error text and repository to the scope's reloadAddressList extension.
 */
package com.telrelia.app.ui.address

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.UserAddressData
import com.telrelia.app.data.repository.AddressRepository
import com.telrelia.app.ui.components.AppToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

/**
 * Reloads the list in this scope and returns at once, the same way AddressListScreen's reload
 * does: the spinner shows only over an empty list, a failure over an empty list becomes the page
 * error, and a failure over loaded data only toasts and keeps the stale list. An empty error text
 * means no error.
 */
private fun CoroutineScope.reloadAddressList(
    items: MutableState<List<UserAddressData>>,
    loading: MutableState<Boolean>,
    repo: AddressRepository,
    error: MutableState<String>
) {
    launch {
        loading.value = items.value.isEmpty()
        runCatching { repo.list() }
            .onSuccess {
                items.value = it
                error.value = ""
            }
            .onFailure {
                if (items.value.isEmpty()) {
                    error.value = repo.friendlyError(it, "加载失败")
                } else {
                    AppToast.show(repo.friendlyError(it, "加载失败"))
                }
            }
        loading.value = false
    }
}
