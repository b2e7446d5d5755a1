/*
 * Adapts the view model's video removal into a callback that takes an index.
 */
package com.telrelia.app.ui.publish

internal fun videoRemover(vm: PublishFormViewModel): (Int) -> Unit =
    { vm.removeVideo(it) }
