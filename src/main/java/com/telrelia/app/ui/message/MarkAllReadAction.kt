/*
 * Wraps the view model's markAllRead call as a no-argument function object.
 */
package com.telrelia.app.ui.message

private class MarkAllReadAction(private val onMarkAllRead: MessageCenterViewModel) : () -> Unit {
    override fun invoke() = onMarkAllRead.markAllRead()
}
