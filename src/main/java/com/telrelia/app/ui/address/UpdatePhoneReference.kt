/*
 * A callable object that passes each new phone string to vm.updatePhone unchanged.
 */
package com.telrelia.app.ui.address

internal class UpdatePhoneReference(
    private val vm: AddressEditViewModel
) : (String) -> Unit {
    override fun invoke(v: String) { vm.updatePhone(v) }
}
