/*
 * Hands a refresh in the given direction to the view model's silent refresh.
 */
package com.telrelia.app.ui.order

internal suspend fun refreshBillList(
    vm: BillListViewModel,
    direction: String,
) {
    vm.refreshSilent(direction)
}
