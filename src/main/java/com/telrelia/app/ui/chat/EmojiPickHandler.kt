/*
 * Handles an emoji pick by overwriting the draft with the picked text, not appending to it, and
 * then closing the panel. The chat rows use it as the re-edit action of a recalled message.
 */
package com.telrelia.app.ui.chat

import androidx.compose.runtime.MutableState

internal class EmojiPickHandler(
    private val vm: ChatViewModel,
    private val draft: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        draft.value = text
        vm.closePanel()
    }
}
