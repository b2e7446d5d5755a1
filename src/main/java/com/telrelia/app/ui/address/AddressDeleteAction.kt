/*
 * Deletes one chosen address through the repository, then updates shared UI state: on success the
 * entry leaves the list and a confirmation toast shows, on failure a friendly error toast shows.
 */
package com.telrelia.app.ui.address

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.UserAddressData
import com.telrelia.app.data.repository.AddressRepository
import com.telrelia.app.ui.components.AppToast

private class AddressDeleteAction(
    private val repo: AddressRepository,
    private val target: UserAddressData,
    private val items: MutableState<List<UserAddressData>>,
    private val openedSwipeId: MutableState<Long>,
    private val deleting: MutableState<Boolean>,
    private val pendingDelete: MutableState<UserAddressData?>
) {
    suspend operator fun invoke() {
        val id = target.address_id
        runCatching { repo.delete(id) }
            .onSuccess {
                // Filtering by id drops every entry with that id; for id 7, all rows whose
                // address_id is 7 go.
                items.value = items.value.filter { it.address_id != id }
                // An open swipe row on the removed id resets to 0, meaning no row is open.
                if (openedSwipeId.value == id) openedSwipeId.value = 0L
                AppToast.show("已删除")
            }
            .onFailure { AppToast.show(repo.friendlyError(it, "删除失败")) }
        // These resets run after either outcome, so the deleting flag and pending dialog clear
        // even when deletion fails.
        deleting.value = false
        pendingDelete.value = null
    }
}
