/*
 * Jumps the favourites list straight to its first item, without animation.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.lazy.LazyListState

private suspend fun ScrollFavoritesToTop(listState: LazyListState) {
    listState.scrollToItem(0)
}
