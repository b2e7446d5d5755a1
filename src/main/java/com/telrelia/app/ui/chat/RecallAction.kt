/*
 * Marks a message as the pending recall target, but only when mine is true and the message is not
 * already recalled. Otherwise the target keeps its old value.
 */
package com.telrelia.app.ui.chat

import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.ChatMessageItem

internal class RecallAction(
    private val mine: Boolean,
    private val msg: ChatMessageItem,
    private val recallTarget: MutableState<ChatMessageItem?>,
) : () -> Unit {
    override fun invoke() {
        if (mine && !msg.isRecalled) recallTarget.value = msg
    }
}
