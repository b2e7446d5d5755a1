/*
 * A callable object that passes each default-flag value to vm.updateDefault unchanged.
 */
package com.telrelia.app.ui.address

internal class UpdateDefaultReference(
    private val vm: AddressEditViewModel
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) { vm.updateDefault(v) }
}
