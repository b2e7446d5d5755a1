/*
 * No-argument callback that marks everything read through the view model.
 */
package com.telrelia.app.ui.message

private class MarkAllReadAction(private val vm: MessageHubViewModel) : () -> Unit {
    override fun invoke() { vm.markAllRead() }
}
