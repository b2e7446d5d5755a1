/*
 * Returns vm's moveImage, bound to this view model, as a callback that takes two Ints.
 */
package com.telrelia.app.ui.company

internal fun moveImageReference(
    vm: CompanyFormViewModel,
): (Int, Int) -> Unit = vm::moveImage
