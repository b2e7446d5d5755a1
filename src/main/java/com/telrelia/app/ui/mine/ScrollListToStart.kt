/*
 * Suspend block, run in a coroutine scope, that jumps a lazy list to its first item without
 * animation.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

internal class ScrollListToStart(private val listState: LazyListState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.scrollToItem(0)
    }
}
