/*
 * Draws one browse-history cell in a lazy list. It reads the history item at the index and checks
 * the shared UI state to see whether that item's company favorite is being updated. It then
 * renders a BrowseHistoryCompanyCard with an 8 dp gap below it.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.BrowseHistoryItem

class BrowseHistoryItemContent(
    private val items: List<BrowseHistoryItem>,
    private val onOpenCompany: (Int) -> Unit,
    private val onOpenInfo: (Int) -> Unit,
    private val vm: BrowseHistoryViewModel,
    private val state: State<BrowseHistoryUiState>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(lazyItemScope: LazyItemScope, idx: Int) {
        val row = items[idx]
        val company = row.company
        // A row with no company is never marked as updating. Reading state.value here ties the
        // cell to favoriteUpdatingIds, so if company_id 5 is added, the card for company 5 shows
        // as updating.
        val isFavoriteUpdating = company != null && state.value.favoriteUpdatingIds.contains(
            company.company_id
        )
        BrowseHistoryCompanyCard(
            row = row,
            favoriteUpdating = isFavoriteUpdating,
            onOpenCompany = onOpenCompany,
            onOpenInfo = onOpenInfo,
            onFavorite = remember(vm) { { id: Int -> vm.toggleCompanyFavorite(id) } }
        )
        Spacer(Modifier.height(8.dp))
    }
}

/*
 * Builds the per-index body for a lazy list of browse-history rows, where each index draws that
 * item's user row, passes profile-open requests through, and adds an 8 dp gap below.
 */
internal fun browseHistoryItemContent(
    items: List<BrowseHistoryItem>,
    onOpenUserProfile: (Long) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    BrowseHistoryUserRow(items[index], onOpenUserProfile)
    Spacer(modifier = Modifier.height(8.dp))
}
