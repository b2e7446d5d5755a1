/*
 * Builds the per-index body for a lazy list of browse-history rows, where each index draws that
 * item's user row, passes profile-open requests through, and adds an 8 dp gap below.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.BrowseHistoryItem

private fun browseHistoryItemContent(
    items: List<BrowseHistoryItem>,
    onOpenUserProfile: (Long) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    BrowseHistoryUserRow(items[index], onOpenUserProfile)
    Spacer(modifier = Modifier.height(8.dp))
}
