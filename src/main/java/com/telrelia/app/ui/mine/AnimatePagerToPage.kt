/*
 * Suspend block that animates a pager to a fixed page index. It stays suspended until the scroll
 * animation ends or is cancelled.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope

internal class AnimatePagerToPage(
    private val pagerState: PagerState,
    private val index: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pagerState.animateScrollToPage(index)
    }
}
