/*
 * Adapts the view model's image removal into a callback that takes an index.
 */
package com.telrelia.app.ui.publish

internal fun imageRemover(vm: PublishFormViewModel): (Int) -> Unit =
    { vm.removeImage(it) }
