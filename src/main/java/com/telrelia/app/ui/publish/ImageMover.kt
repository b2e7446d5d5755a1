/*
 * Adapts image reordering into a callback that takes a source index and a target index.
 */
package com.telrelia.app.ui.publish

internal fun imageMover(vm: PublishFormViewModel): (Int, Int) -> Unit =
    { from, to -> vm.moveImage(from, to) }
