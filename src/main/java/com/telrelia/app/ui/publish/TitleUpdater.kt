/*
 * Wraps the view model's title update as a plain callback for the form.
 */
package com.telrelia.app.ui.publish

internal fun titleUpdater(vm: PublishFormViewModel): (String) -> Unit =
    { vm.updateTitle(it) }
