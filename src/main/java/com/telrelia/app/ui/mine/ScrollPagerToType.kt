/*
 * A suspend lambda that animates the held pager to the page at index type, using the type value
 * directly as the page number.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope

private class ScrollPagerToType(
    private val pagerState: PagerState,
    private val type: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pagerState.animateScrollToPage(type)
    }
}
