/*
 * Builds the lazy-list row for one published item. It reads the current UI state, caches the open
 * and send callbacks, and renders PickInfoRow, marked as sending when the item's info_id matches
 * sendingId.
 */
package com.telrelia.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.telrelia.app.data.api.MyPublishItem

fun interface PublishItemContent {
    @Composable
    fun LazyItemScope.Content(index: Int)

    companion object {
        fun forScreen(
            items: List<MyPublishItem>,
            onOpenInfo: (Int) -> Unit,
            vm: ChatPickInfoViewModel,
            onSent: () -> Unit,
            uiDelegate: State<ChatPickInfoUiState>
        ) =
            PublishItemContent { index ->
                val item = items[index]
                // Reading the State's value during composition makes the row recompose when
                // sendingId changes.
                val ui = uiDelegate.value
                // 回调按依赖缓存，避免每次重组都新建
                val onOpen = remember(onOpenInfo, item) { { onOpenInfo(item.info_id) } }
                // Item is part of the key, so a slot reused for another item gets a new send
                // callback with the right info_id.
                val onSend = remember(vm, item, onSent) { { vm.send(item.info_id, onSent) } }
                PickInfoRow(
                    item,
                    item.info_id == ui.sendingId,
                    onOpen,
                    onSend,
                )
            }
    }
}
