/*
 * Picks one full-screen view of the company list from the current CompanyListUiState, or the
 * scrolling list once items exist. A single when chooses the view by checking loading, error and
 * emptiness in that order. The list content is built once per set of inputs and reads the state
 * when it runs. Scroll position lives in the caller's LazyListState, so it outlives this
 * composable.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.CompanyListItem
import com.telrelia.app.ui.components.HomeLoadingBars
import com.telrelia.app.ui.components.ListEmptyStatusText
import com.telrelia.app.ui.components.ListErrorStatusText
import com.telrelia.app.ui.components.waterfallListFooter
import com.telrelia.app.ui.home.HorizontalListSwipeGuard

// Pull-to-refresh body of the company list: page background, loading, error and empty
// states, and the lazy list of companies with its footer.

private val CompanyListPageBg = Color(0xFFF5F6F8)

private val CompanyListOuterHorizontalPadding = 0.dp

private val CompanyListFirstCardTopPadding = 0.dp

/**
 * Arrangement.spacedBy puts this gap between every item the LazyColumn emits, so it also sits
 * before whatever waterfallListFooter adds.
 */
private val CompanyListCardSpacing = 7.dp

@Composable
fun CompanyListPanelBody(
    uiState: State<CompanyListUiState>,
    onCompanyClick: (CompanyListItem) -> Unit,
    toast: State<String?>,
    listState: LazyListState,
    pullToRefreshScope: BoxScope,
    onRetry: () -> Unit,
    viewModel: CompanyListViewModel,
    onItemAction: (CompanyListItem) -> Unit,
    swipeGuard: HorizontalListSwipeGuard,
) {
    // The background sits on the outer Box, so the loading, error, empty and list views all share
    // one page colour.
    Box(
        modifier = Modifier.fillMaxSize().background(CompanyListPageBg),
        contentAlignment = Alignment.TopStart,
    ) {
        // Branch order matters, and the first match wins. With loading=true and no items the bars
        // show. With loading=true and 20 items the list stays visible during a refresh. An error
        // with items present also falls through to the list.
        when {
            uiState.value.loading && uiState.value.items.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    HomeLoadingBars()
                }
            }
            // A full-screen error only replaces the page when there is nothing to show; otherwise
            // the list stays visible.
            uiState.value.error != null && uiState.value.items.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    ListErrorStatusText(uiState.value.error ?: "", fontSize = 14.sp)
                }
            }
            // Reached only when the list is not loading and has no error, so this text means a
            // finished load returned zero companies.
            uiState.value.items.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    ListEmptyStatusText("暂无企业", fontSize = 14.sp)
                }
            }
            else -> {
                // The keys are the State holders and callbacks, not their values, so new items do
                // not rebuild the block; it reads uiState.value when it runs. Callers should pass
                // stable lambdas, or the block is rebuilt on every recomposition.
                val listContent =
                    remember<LazyListScope.() -> Unit>(
                        uiState,
                        onCompanyClick,
                        toast,
                        onRetry,
                        viewModel,
                        onItemAction,
                        swipeGuard,
                    ) {
                        {
                            // LazyColumn throws on duplicate keys, so companyListItemKey must give
                            // each row a distinct key. Stable keys also keep scroll position and
                            // row state tied to the same company as the list changes.
                            itemsIndexed(
                                uiState.value.items,
                                key = { i, item -> companyListItemKey(i, item) },
                            ) { index, item ->
                                CompanyListItemRow(
                                    index = index,
                                    item = item,
                                    uiState = uiState,
                                    onCompanyClick = onCompanyClick,
                                    toast = toast,
                                    onRetry = onRetry,
                                    viewModel = viewModel,
                                    onItemAction = onItemAction,
                                    swipeGuard = swipeGuard,
                                )
                            }
                            // The footer reads the same uiState.value as the rows, so its
                            // loading-more and has-more flags match the items just emitted.
                            waterfallListFooter(
                                uiState.value.loadingMore,
                                uiState.value.hasMore,
                                uiState.value.items.isNotEmpty(),
                            )
                        }
                    }
                // The 8.dp bottom padding leaves space below the footer. Because listState is
                // passed in, scroll position survives when a refresh briefly swaps this list for
                // another branch.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding =
                    PaddingValues(
                        start = CompanyListOuterHorizontalPadding,
                        top = CompanyListFirstCardTopPadding,
                        end = CompanyListOuterHorizontalPadding,
                        bottom = 8.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(CompanyListCardSpacing),
                    content = listContent,
                )
            }
        }
    }
}
