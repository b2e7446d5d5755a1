/*
 * Suspend block that snaps the given lazy list state to index 0 at once, with no scroll animation.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

internal class ScrollPagerListToStart(private val listState: LazyListState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.scrollToItem(0)
    }
}
