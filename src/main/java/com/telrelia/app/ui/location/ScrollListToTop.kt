/*
 * Animates the list back to its first item and suspends until the scroll ends.
 */
package com.telrelia.app.ui.location

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollListToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
