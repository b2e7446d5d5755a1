/*
 * On disposal, hands the list's first visible item index and its pixel scroll offset to the view
 * model's saveListScroll.
 */
package com.telrelia.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

class ChatListScrollDisposable(
    private val vm: ChatViewModel,
    private val listState: LazyListState,
) : DisposableEffectResult {
    override fun dispose() {
        vm.saveListScroll(
            listState.firstVisibleItemIndex,
            listState.firstVisibleItemScrollOffset,
        )
    }
}
