/*
 * Shows a filterable, paged company list with pull-to-refresh, a type tab bar and a region picker
 * sheet, all drawn from the state flow of CompanyListViewModel. On entering composition it tracks
 * a view, asks the view model to load, and then either refreshes the user location, asks for
 * location permission once, or clears the location. After that, tab picks, region choices, pulls
 * and reaching the list end are passed to the view model, and its new state recomposes the panel.
 * Two swipe guards are shared by the tab bar, the list body and the outer swipe detector, so
 * horizontal drags inside those lists can block a main-tab switch.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.TelreliaApp
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.ui.components.collectLoadMoreAtEnd
import com.telrelia.app.ui.home.detectHomeMainTabSwipe
import com.telrelia.app.ui.home.HorizontalListSwipeGuard
import com.telrelia.app.ui.location.hasLocationPermission
import com.telrelia.app.ui.location.rememberLocationPermissionRunner
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Painted only behind the pull-to-refresh area, not behind the tab bar.
 */
private val CompanyListPageBg = Color(0xFFF5F6F8)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompanyListPanel(
    listState: LazyListState,
    onOpenCompany: (Int) -> Unit,
    onLocationClick: () -> Unit = {},
    onRegionSelect: (Int) -> Unit = {},
    onMainSwipeNext: () -> Unit,
    onMainSwipePrev: () -> Unit,
    canMainSwipeNext: () -> Boolean,
    canMainSwipePrev: () -> Boolean,
    modifier: Modifier = Modifier,
    vm: CompanyListViewModel = viewModel(),
) {
    val context = LocalContext.current
    val state by vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Handed down as a State rather than its value, so only the body reads it.
    val token = TelreliaApp.instance.tokenStore.tokenFlow.collectAsState(initial = "")
    val regionSheetOpen = remember { mutableStateOf(false) }
    // rememberSaveable keeps this flag when the screen is recreated, so the permission prompt is
    // not shown again in that case.
    val locationPermissionAsked = rememberSaveable { mutableStateOf(false) }
    val typeBarSwipeGuard = remember { HorizontalListSwipeGuard() }
    val listBodySwipeGuard = remember { HorizontalListSwipeGuard() }
    // Both lambdas are remembered against their inputs, so the permission runner gets the same
    // instances across recompositions.
    val doLocate =
        remember(vm) {
            { vm.loadLocation() }
        }
    val requestLocation: () -> Unit =
        remember(scope, context, vm) {
            {
                // The launch runs in the composition scope and is cancelled when the panel leaves
                // composition.
                scope.launch {
                    refreshUserLocation(context, vm)
                }
            }
        }
    val locPermission =
        rememberLocationPermissionRunner(
            doLocate,
            requestLocation,
        )

    // Runs once each time the panel enters composition. If permission is granted, the location is
    // refreshed. If it was never asked for, the flag is set before prompting. Otherwise the stored
    // user location is cleared.
    LaunchedEffect(Unit) {
        BehaviorTracker.track("company_panel_view")
        vm.ensureLoaded()
        if (hasLocationPermission(context)) {
            refreshUserLocation(context, vm)
        } else if (!locationPermissionAsked.value) {
            locationPermissionAsked.value = true
            locPermission()
        } else {
            vm.clearUserLocation()
        }
    }

    val typeTabs = state.typeOptions
    val typeItems =
        remember(typeTabs) {
            // The leading entry means no type filter, which is why later indices are shifted by
            // one against typeOptions.
            mutableListOf("全部").apply { addAll(typeTabs.map { it.name }) }
        }
    val selectedTypeIndex =
        remember(state.activeTypeId, typeTabs) {
            // For example, with typeTabs ids [5, 9] and activeTypeId 9, idx is 1 and tab 2 is
            // selected. A null or unknown id selects tab 0.
            val id = state.activeTypeId ?: return@remember 0
            val idx = typeTabs.indexOfFirst { it.id == id }
            if (idx >= 0) idx + 1 else 0
        }

    val showInlineLoadMore =
        state.items.isNotEmpty() && state.hasMore
    // Loading at the list end is allowed only while there are items and more pages. The key is
    // sinceId, which changes as pages arrive.
    collectLoadMoreAtEnd(
        listState = listState,
        enabled = showInlineLoadMore,
        loading = state.loadingMore,
        anchorKey = state.sinceId,
        resetReached = true,
        onLoadMore = remember(vm) { { vm.loadMore() } },
    )

    val undersizedAutoLoaded = remember { mutableStateOf(false) }
    // Changing the type, the region, or whether the list is empty re-arms the one-shot auto load
    // for the new result set.
    LaunchedEffect(state.activeTypeId, state.activeRegionName, state.items.isEmpty()) {
        undersizedAutoLoaded.value = false
    }
    // When the loaded page does not fill the viewport, nothing can scroll to the end, so load the next page once.
    LaunchedEffect(
        state.items.size,
        state.sinceId,
        state.hasMore,
        state.loading,
        state.loadingMore,
        undersizedAutoLoaded.value,
    ) {
        // Gives up early while a load is running, when no pages are left, when the list is empty,
        // or once the auto load has already fired.
        if (undersizedAutoLoaded.value || state.loading || state.loadingMore || !state.hasMore || state.items.isEmpty()) {
            return@LaunchedEffect
        }
        // yield lets other queued work run first. The checks are repeated afterwards because
        // `state` reads the current value and may have changed meanwhile.
        yield()
        if (undersizedAutoLoaded.value || state.loadingMore || !state.hasMore) return@LaunchedEffect
        val layoutInfo = listState.layoutInfo
        // A list that can still scroll forward reaches its end in the normal way, so the load is
        // left to collectLoadMoreAtEnd.
        if (layoutInfo.totalItemsCount == 0 || listState.canScrollForward) return@LaunchedEffect
        val lastItem =
            layoutInfo.visibleItemsInfo.lastOrNull { it.index == layoutInfo.totalItemsCount - 1 }
                ?: return@LaunchedEffect
        // For example, with viewportEndOffset 1800 and a last item at offset 1200 with size 400,
        // the item ends at 1600, which is at most 1800. The page leaves a gap, so one more page is
        // requested.
        if (lastItem.offset + lastItem.size <= layoutInfo.viewportEndOffset) {
            undersizedAutoLoaded.value = true
            vm.loadMore()
        }
    }

    // Each main-swipe callback first checks its can-swipe predicate. The last lambda allows a main
    // swipe only when both guards accept the drag distance dx.
    val bodyModifier =
        modifier
            .fillMaxSize()
            .detectHomeMainTabSwipe(
                true,
                { if (canMainSwipeNext()) onMainSwipeNext() },
                { if (canMainSwipePrev()) onMainSwipePrev() },
                true,
                { dx -> typeBarSwipeGuard.allowsMainSwipe(dx) && listBodySwipeGuard.allowsMainSwipe(dx) },
            )

    Column(
        modifier = bodyModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (typeItems.isNotEmpty()) {
            CompanyTypeFilterBar(
                typeItems = typeItems,
                selectedIndex = selectedTypeIndex,
                onSelectIndex = { index ->
                    if (index == 0) {
                        vm.selectType(null)
                    } else {
                        // getOrNull turns an out-of-range index into null, which selects the same
                        // as the leading tab.
                        val id = state.typeOptions.getOrNull(index - 1)?.id
                        vm.selectType(id)
                    }
                },
                activeTypeId = state.activeTypeId,
                regionLabel = state.regionLabel,
                onRegionClick = {
                    regionSheetOpen.value = true
                },
                swipeGuard = typeBarSwipeGuard,
            )
        }

        // The sheet is always composed and shown only when the flag is set. Picking a region
        // closes it before the view model is told.
        CompanyRegionSheet(
            visible = regionSheetOpen.value,
            regionOptions = state.regions,
            activeRegionName = state.activeRegionName,
            onDismiss = { regionSheetOpen.value = false },
            onSelectRegion = { name ->
                regionSheetOpen.value = false
                vm.selectRegion(name)
            },
        )

        val pullState = rememberPullToRefreshState()

        // state.refreshing drives both the box and its indicator, so the spinner clears when the
        // view model ends the refresh.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = remember(vm) { { vm.refresh() } },
            state = pullState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(CompanyListPageBg),
            indicator = {
                PullToRefreshDefaults.Indicator(
                    state = pullState,
                    isRefreshing = state.refreshing,
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            },
        ) {
            // The body gets the same listState that the load-more logic watches, plus the guard
            // that the outer swipe detector checks.
            CompanyListPanelBody(
                listState = listState,
                state = state,
                onOpenCompany = onOpenCompany,
                token = token,
                onLocationClick = onLocationClick,
                vm = vm,
                onRegionSelect = onRegionSelect,
                swipeGuard = listBodySwipeGuard,
            )
        }
    }
}
