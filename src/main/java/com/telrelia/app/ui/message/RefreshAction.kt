/*
 * Wraps the view model's refresh call as a no-argument function object.
 */
package com.telrelia.app.ui.message

private class RefreshAction(private val onRefresh: MessageCenterViewModel) : () -> Unit {
    override fun invoke() = onRefresh.refresh()
}
