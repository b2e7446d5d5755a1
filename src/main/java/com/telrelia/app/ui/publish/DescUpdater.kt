/*
 * Wraps the view model's description update as a plain callback for the form.
 */
package com.telrelia.app.ui.publish

internal fun descUpdater(vm: PublishFormViewModel): (String) -> Unit =
    { vm.updateDesc(it) }
