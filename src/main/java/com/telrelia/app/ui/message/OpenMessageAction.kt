/*
 * Binds one message item to the view model, so invoking it calls openMessage for that item.
 */
package com.telrelia.app.ui.message

import com.telrelia.app.data.api.MessageItem

internal class OpenMessageAction(private val vm: MessageCenterViewModel, private val item: MessageItem) : () -> Unit {
    override fun invoke() = vm.openMessage(item)
}
