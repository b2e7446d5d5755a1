/*
 * A callable object that passes each new name string to vm.updateName unchanged.
 */
package com.telrelia.app.ui.address

internal class UpdateNameReference(
    private val vm: AddressEditViewModel
) : (String) -> Unit {
    override fun invoke(v: String) { vm.updateName(v) }
}
