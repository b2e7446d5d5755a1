/*
 * Returns vm's updateDesc, bound to this view model, as a callback that takes a String.
 */
package com.telrelia.app.ui.company

internal fun updateDescReference(
    vm: CompanyFormViewModel,
): (String) -> Unit = vm::updateDesc
