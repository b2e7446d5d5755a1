/*
 * Wraps the view model's markAllRead call as a no-argument function object.
 */
package com.telrelia.app.ui.message

private class MarkAllReadAction(private val onMarkAllRead: MessageCenterViewModel) : () -> Unit {
    override fun invoke() = onMarkAllRead.markAllRead()
}

/*
 * No-argument callback that marks everything read through the view model.
 */
private class HubMarkAllReadAction(private val vm: MessageHubViewModel) : () -> Unit {
    override fun invoke() { vm.markAllRead() }
}
