/*
 * A callable object that passes each new detail string to vm.updateDetail unchanged.
 */
package com.telrelia.app.ui.address

internal class UpdateDetailReference(
    private val vm: AddressEditViewModel
) : (String) -> Unit {
    override fun invoke(v: String) { vm.updateDetail(v) }
}
