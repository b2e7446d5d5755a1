/*
 * Holds the layout constants for the company list screen, plus two stateless helpers. One turns
 * optional coordinates into a short distance label. The other merges a newly loaded page of
 * companies into the list already shown, and the caller passes that list back in each time.
 */
package com.telrelia.app.ui.company

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.TelreliaApp
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.api.CompanyListInfoItem
import com.telrelia.app.data.api.CompanyListItem
import com.telrelia.app.data.api.RegionItem
import com.telrelia.app.media.firstStaticCoverUrl
import com.telrelia.app.media.listCoverShowsPlay
import com.telrelia.app.media.resolveCompanyCoverUrl
import com.telrelia.app.ui.components.HomeLoadingBars
import com.telrelia.app.ui.components.HorizontalCategoryTabStrip
import com.telrelia.app.ui.components.ListEmptyStatusText
import com.telrelia.app.ui.components.ListErrorStatusText
import com.telrelia.app.ui.components.MediaCover
import com.telrelia.app.ui.components.clickableIfNotDragged
import com.telrelia.app.ui.components.collectLoadMoreAtEnd
import com.telrelia.app.ui.components.waterfallListFooter
import com.telrelia.app.ui.detail.CompanySnapshotFavoriteButton
import com.telrelia.app.ui.home.HorizontalListSwipeGuard
import com.telrelia.app.ui.home.detectHomeMainTabSwipe
import com.telrelia.app.ui.home.trackHorizontalListSwipe
import com.telrelia.app.ui.location.hasLocationPermission
import com.telrelia.app.ui.location.rememberLocationPermissionRunner
import com.telrelia.app.ui.location.resolvePickerCenter
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Accent colour passed to every region row; internal rather than private, so it is visible
 * outside this file, and it also tints the location icon.
 */
internal val CompanyListThemeGreen = Color(0xFF11B658)
/**
 * Painted behind the pull-to-refresh area and the whole list body, not behind the tab bar.
 */
private val CompanyListPageBg = Color(0xFFF5F6F8)
/**
 * Arrangement.spacedBy puts this gap between every item the LazyColumn emits, so it also sits
 * before whatever waterfallListFooter adds.
 */
private val CompanyListCardSpacing = 7.dp
private val CompanyListCardRadius = 6.dp
private val CompanyListOuterHorizontalPadding = 0.dp
private val CompanyListCardContentPadding = 10.dp
internal val CompanyInfoCardSize = 80.dp
internal val CompanyInfoCardSpacing = 8.dp
/**
 * Default info card size, card spacing and cover size that CompanyListRow uses when callers pass
 * none.
 */
private val CompanyInfoCardSizeLegacy = 88.dp
private val CompanyInfoCardSpacingLegacy = 4.dp
private val CompanyListRowCoverSizeLegacy = 56.dp
internal val CompanyListHomeCoverSize = 48.dp
private val CompanyListFirstCardTopPadding = 0.dp
/**
 * This height sets both the tab strip's viewport and the button's box, so the two line up. The
 * 28dp button inside the 32dp box leaves 4dp of space below it.
 */
private val CompanyTypeFilterStripHeight = 32.dp
private val CompanyTypeFilterTopPadding = 8.dp
private val CompanyTypeFilterWhiteBridge = 8.dp

// Great-circle (haversine) distance on a 6371 km sphere, formatted in m below 1 km.
fun formatCompanyDistanceKm(
    userLat: Double?,
    userLng: Double?,
    targetLat: Double?,
    targetLng: Double?
): String? {
    // If any coordinate is missing, the result is null, so no distance label is produced.
    if (userLat == null || userLng == null || targetLat == null || targetLng == null) return null
    val r = 6371.0
    val dLat = Math.toRadians(targetLat - userLat)
    val dLng = Math.toRadians(targetLng - userLng)
    val a = Math.sin(dLat / 2).pow(2.0) +
        cos(Math.toRadians(userLat)) * cos(Math.toRadians(targetLat)) * Math.sin(dLng / 2).pow(2.0)
    // The central angle times the radius gives the distance, so an angle of 0.01 rad gives 63.71
    // km.
    val km = r * (2 * atan2(sqrt(a), sqrt(1 - a)))
    return when {
        // Metres are truncated, not rounded, so 0.8537 km becomes 853m.
        km < 1.0 -> "距您${(km * 1000).toInt()}m"
        // This branch keeps one decimal, so 12.345 becomes 12.3. From 100 km up, the km value is
        // truncated, so 250.9 shows as 250km.
        km < 100.0 -> "距您${String.format("%.1f", km)}km"
        else -> "距您${km.toInt()}km"
    }
}

// Keeps the first occurrence of each company_id, preserving order.
internal fun mergeCompanyItems(current: List<CompanyListItem>, incoming: List<CompanyListItem>): List<CompanyListItem> {
    val byId = LinkedHashSet<Int>()
    val out = ArrayList<CompanyListItem>(current.size + incoming.size)
    // Current comes before incoming, so an id already shown keeps its existing entry. A repeat
    // inside incoming is dropped.
    for (item in current + incoming) {
        if (byId.add(item.company_id)) out.add(item)
    }
    return out
}

/*
 * Shows a filterable, paged company list with pull-to-refresh, a type tab bar and a region picker
 * sheet, all drawn from the state flow of CompanyListViewModel. On entering composition it tracks
 * a view, asks the view model to load, and then either refreshes the user location, asks for
 * location permission once, or clears the location. After that, tab picks, region choices, pulls
 * and reaching the list end are passed to the view model, and its new state recomposes the panel.
 * Two swipe guards are shared by the tab bar, the list body and the outer swipe detector, so
 * horizontal drags inside those lists can block a main-tab switch.
 */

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
    val uiState = vm.state.collectAsState()
    val state by uiState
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
    // instances across recompositions. A denial clears the stored user location.
    val doLocate =
        remember(vm) {
            { vm.clearUserLocation() }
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
    listState.collectLoadMoreAtEnd(
        enabled = showInlineLoadMore,
        loadingMore = state.loadingMore,
        triggerKey = state.sinceId,
        rearmOnKeyChange = true,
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

    // Each main-swipe callback first checks its can-swipe predicate. The last lambda blocks a main
    // swipe when either guard blocks the drag distance dx.
    val bodyModifier =
        modifier
            .fillMaxSize()
            .detectHomeMainTabSwipe(
                true,
                { if (canMainSwipeNext()) onMainSwipeNext() },
                { if (canMainSwipePrev()) onMainSwipePrev() },
                true,
                { dx -> shouldBlockSwipe(typeBarSwipeGuard, listBodySwipeGuard, dx) },
            )

    Column(
        modifier = bodyModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (typeItems.isNotEmpty()) {
            CompanyTypeFilterBar(
                titles = typeItems,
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
                scrollResetKey = state.activeTypeId,
                filterLabel = state.regionLabel,
                onOpenFilters = {
                    regionSheetOpen.value = true
                },
                listSwipeGuard = typeBarSwipeGuard,
            )
        }

        // The sheet is always composed and shown only when the flag is set. Picking a region
        // closes it before the view model is told.
        CompanyRegionSheet(
            show = regionSheetOpen.value,
            regions = state.regions,
            selected = state.activeRegionName,
            onDismiss = { regionSheetOpen.value = false },
            onSelect = { name ->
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
                uiState = uiState,
                onCompanyClick = onOpenCompany,
                toast = token,
                listState = listState,
                pullToRefreshScope = this,
                onRetry = onLocationClick,
                viewModel = vm,
                onItemAction = onRegionSelect,
                swipeGuard = listBodySwipeGuard,
            )
        }
    }
}

/*
 * Helpers for the company list screen's Compose UI: they toggle its region, sort and type menus,
 * turn menu picks into CompanyListViewModel calls, fetch the user's location and draw the
 * pull-to-refresh indicator. Each menu's open flag is a MutableState<Boolean> from newFlagState,
 * which starts false, and the paired get and set functions only read or write that value. Location
 * lookup runs as a coroutine in the caller's scope.
 */
fun noOpAction() {}

fun noOpIndexAction(i: Int) {}

fun isRegionMenuOpen(state: MutableState<Boolean>): Boolean = state.value

fun setRegionMenuOpen(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

fun isSortMenuOpen(state: MutableState<Boolean>): Boolean = state.value

fun setSortMenuOpen(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * The action runs only when the predicate returns true at call time; invokeIfPredicateSecond
 * behaves the same way.
 */
fun invokeIfPredicate(
    predicate: () -> Boolean,
    action: () -> Unit,
) {
    if (predicate()) action()
}

fun invokeIfPredicateSecond(
    predicate: () -> Boolean,
    action: () -> Unit,
) {
    if (predicate()) action()
}

fun isTypeMenuOpen(state: MutableState<Boolean>): Boolean = state.value

fun setTypeMenuOpen(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

fun newFlagState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * Because || short-circuits, listBodyGuard is consulted only when typeBarGuard does not block the drag distance
 * dx.
 */
fun shouldBlockSwipe(
    typeBarGuard: HorizontalListSwipeGuard,
    listBodyGuard: HorizontalListSwipeGuard,
    dx: Float,
) = typeBarGuard.shouldBlock(dx) || listBodyGuard.shouldBlock(dx)

/**
 * Reads the panel state held in the State; a read during composition subscribes to it.
 */
private fun companyListUiState(state: State<CompanyListUiState>): CompanyListUiState = state.value

// Index 0 is the "any type" entry; the options start at index 1.
fun selectTypeAt(
    model: CompanyListViewModel,
    state: State<CompanyListUiState>,
    index: Int,
) {
    // For example, index 0 passes null, and index 3 passes typeOptions[2].id. An index past the
    // end of the list also yields null through getOrNull.
    val key =
        if (index == 0) null else companyListUiState(state).typeOptions.getOrNull(index - 1)?.id
    model.selectType(key)
}

fun openRegionMenu(state: MutableState<Boolean>) {
    setRegionMenuOpen(state, true)
}

fun closeRegionMenu(state: MutableState<Boolean>) {
    setRegionMenuOpen(state, false)
}

fun selectRegionAndClose(
    model: CompanyListViewModel,
    state: MutableState<Boolean>,
    key: String,
) {
    // The menu flag is cleared before the model receives the chosen region.
    setRegionMenuOpen(state, false)
    model.selectRegion(key)
}

suspend fun refreshUserLocation(
    context: Context,
    model: CompanyListViewModel,
) {
    // The pair returned by resolvePickerCenter, with both optional arguments null, becomes the
    // stored user location.
    val (lat, lng) = resolvePickerCenter(context, null, null)
    model.updateUserLocation(lat, lng)
}

fun clearLocation(model: CompanyListViewModel) {
    model.clearUserLocation()
}

fun launchLocationRequest(
    scope: CoroutineScope,
    context: Context,
    model: CompanyListViewModel,
) {
    // This returns at once, and the model is updated later unless the scope is cancelled first.
    scope.launch { refreshUserLocation(context, model) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoxScope.PullToRefreshIndicator(
    state: PullToRefreshState,
    uiState: State<CompanyListUiState>,
) {
    // The spinner shows while uiState reports refreshing. It is pinned to the top centre of the
    // enclosing Box.
    PullToRefreshDefaults.Indicator(
        state = state,
        isRefreshing = companyListUiState(uiState).refreshing,
        modifier = Modifier.align(Alignment.TopCenter),
        containerColor = Color.White,
        color = MaterialTheme.colorScheme.primary,
    )
}

/*
 * Draws the filter bar above the company list. A scrolling row of company-type tabs sits beside a
 * grey rounded button that opens more filters, all on a white background. The bar holds no state:
 * the caller supplies the selected index and label, and taps come back through onSelectIndex and
 * onOpenFilters. One shared height constant keeps the tab strip and the button box the same
 * height, and a white spacer below extends the bar's background downward.
 */

// Stable list key for a company row: its company id.
internal fun companyListItemKey(index: Int, item: CompanyListItem): Any = item.company_id

/**
 * scrollResetKey and listSwipeGuard are passed unchanged to HorizontalCategoryTabStrip. This
 * composable only arranges the strip and the button.
 */
@Composable
private fun CompanyTypeFilterBar(
    titles: List<String>,
    selectedIndex: Int,
    onSelectIndex: (Int) -> Unit,
    scrollResetKey: Any?,
    filterLabel: String,
    onOpenFilters: () -> Unit,
    listSwipeGuard: HorizontalListSwipeGuard,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = CompanyTypeFilterTopPadding),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the strip only the width left after the filter button box is
            // measured. Many titles scroll inside the strip instead of pushing the button off
            // screen.
            HorizontalCategoryTabStrip(
                tabs = titles,
                selectedIndex = selectedIndex,
                onTabClick = onSelectIndex,
                modifier = Modifier.weight(1f),
                itemCount = scrollResetKey,
                swipeGuard = listSwipeGuard,
                height = CompanyTypeFilterStripHeight,
            )
            // TopEnd alignment with 12dp end padding keeps the button flush right, at the top of
            // the box.
            Box(
                modifier = Modifier
                    .height(CompanyTypeFilterStripHeight)
                    .padding(end = 12.dp),
                contentAlignment = Alignment.TopEnd,
            ) {
                // clip comes before background and clickable, so the grey fill and the touch
                // ripple follow the 6dp corners. The padding comes after clickable, so the 8dp
                // sides are part of the tap area.
                Row(
                    modifier = Modifier
                        .height(28.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFFF3F4F6))
                        .clickable(onClick = onOpenFilters)
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A long label stays on one line and ends in an ellipsis, so the button never
                    // grows past 28dp high.
                    Text(
                        text = filterLabel,
                        fontSize = 14.sp,
                        color = Color(0xFF333333),
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Icon(
                        imageVector = Icons.Filled.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFF999999),
                    )
                }
            }
        }
        // This 8dp white strip sits below the tabs and the button and widens the bar's white
        // background down toward the list.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(CompanyTypeFilterWhiteBridge)
                .background(Color.White),
        )
    }
}

/*
 * Shows a full-height modal bottom sheet for picking a region by name, with a first row that
 * clears the choice and one row per region below it. It renders nothing while show is false, so
 * the caller alone decides when it appears. Choosing a row only calls onSelect; the close glyph
 * and the sheet's own dismiss both call onDismiss.
 */

// Region picker bottom sheet; the first row clears the selection by passing null.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CompanyRegionSheet(show: Boolean, regions: List<RegionItem>, selected: String?, onDismiss: () -> Unit, onSelect: (String?) -> Unit) {
    // Returning early drops the remembered sheet state, so each showing starts with fresh state.
    if (!show) return
    // Opens straight to full height instead of stopping halfway.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val accent = CompanyListThemeGreen
    val configuration = LocalConfiguration.current
    // On an 800dp-tall screen this gives 632dp; on a 500dp screen the 332dp result is raised to
    // 360dp.
    val sheetHeight = (configuration.screenHeightDp.dp - 168.dp).coerceAtLeast(360.dp)
    androidx.compose.material3.ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.fillMaxWidth().height(sheetHeight)) {
            Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                Text("选择地区", color = Color(0xFF1F2633), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("×", modifier = Modifier.align(Alignment.CenterEnd).padding(end = 16.dp).clickable(onClick = onDismiss), color = Color(0xFF222222), fontSize = 28.sp)
            }
            HorizontalDivider(color = Color(0xFFF0F2F6))
            // weight(1f) gives the list all height left under the header, and the list scrolls
            // inside it.
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
                // Counts as selected when selected is null or blank.
                RegionSheetRow("全国", selected.isNullOrBlank(), accent) { onSelect(null) }
                // Matching is by exact name, so regions sharing a name all show as selected.
                regions.forEach { item -> RegionSheetRow(item.name, item.name == selected, accent) { onSelect(item.name) } }
            }
        }
    }
}

/*
 * Renders one company as a white card. The top row holds a clickable cover, the name, the address
 * with an optional distance, and a favorite button. Only when the company has items does a
 * horizontally scrolling row of info cards follow. The cover and the name column both fire
 * onClick, while the favorite button fires onFavoriteClick and is disabled while favoriteLoading
 * is true. The info row's scroll state is remembered per company_id and handed both to the LazyRow
 * and to the swipe-tracking modifier, so both work from the same scroll position.
 */

@Composable
fun CompanyListRow(
    item: CompanyListItem,
    flatTop: Boolean = false,
    distanceText: String?,
    onClick: () -> Unit,
    onFavoriteClick: () -> Unit,
    favoriteLoading: Boolean,
    onInfoClick: (Int) -> Unit,
    infoSwipeGuard: HorizontalListSwipeGuard,
    coverSize: Dp = CompanyListRowCoverSizeLegacy,
    coverAlignment: Alignment.Vertical = Alignment.Top,
    infoCardSize: Dp = CompanyInfoCardSizeLegacy,
    infoCardSpacing: Dp = CompanyInfoCardSpacingLegacy,
) {
    // Needed because resolveCompanyCoverUrl takes a Context along with cover_url.
    val context = LocalContext.current
    /** 每家公司独立 LazyRow 状态，按 company_id 记忆。 */
    val row2State = remember(item.company_id) { LazyListState() }

    // With flatTop only the bottom corners are rounded, so the card can sit flush under content
    // above it; otherwise all four corners use the 6dp radius.
    val cardShape = if (flatTop) {
        RoundedCornerShape(
            bottomStart = CompanyListCardRadius,
            bottomEnd = CompanyListCardRadius,
        )
    } else {
        RoundedCornerShape(CompanyListCardRadius)
    }

    // Clip comes before background so the white fill follows the rounded card shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(Color.White),
    ) {
        // 第一行：封面、公司信息与收藏按钮
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = CompanyListCardContentPadding,
                    vertical = 6.dp,
                ),
            verticalAlignment = coverAlignment,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The positional false is passed as MediaCover's third parameter, showPlayBadge; the cover is clipped
            // to 8dp corners before becoming clickable.
            MediaCover(
                url = resolveCompanyCoverUrl(context, item.cover_url),
                modifier = Modifier
                    .size(coverSize)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onClick),
                false,
            )
            Spacer(modifier = Modifier.width(10.dp))
            // Weight 1f gives this row all width left after the cover and the 10dp spacer.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Weight 1f lets the text column shrink so the favorite button keeps its width;
                // the whole column is a click target for onClick.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = onClick),
                ) {
                    // A name that is empty or only whitespace after trim falls back to "企业", e.g.
                    // "  " becomes "企业".
                    Text(
                        text = item.company_name.trim().ifBlank { "企业" },
                        color = Color(0xFF1F2937),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Icon(
                            imageVector = Icons.Default.LocationOn,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = CompanyListThemeGreen,
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // A null address becomes empty via orEmpty, and a blank one falls back to
                        // "暂无地址". Weight 1f makes the address ellipsize first, so the distance
                        // text stays whole.
                        Text(
                            text = item.address.orEmpty().trim().ifBlank { "暂无地址" },
                            color = Color(0xFF666666),
                            fontSize = 12.sp,
                            modifier = Modifier.weight(1f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // The distance and its 6dp spacer are left out for null, empty or
                        // whitespace-only text.
                        if (!distanceText.isNullOrBlank()) {
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = distanceText,
                                color = Color(0xFF999999),
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.width(8.dp))
                // is_favor counts as favorited for any value above zero, so 0 or a negative value
                // shows as not favorited.
                CompanySnapshotFavoriteButton(
                    isFavorite = item.is_favor > 0,
                    onClick = onFavoriteClick,
                    enabled = !favoriteLoading,
                )
            }
        }

        // With no items, neither the LazyRow nor the swipe tracking is composed, and the card ends
        // after the first row's bottom padding.
        if (item.items.isNotEmpty()) {
            // The same row2State drives scrolling here and is passed to trackHorizontalListSwipe
            // together with company_id and the caller's guard.
            LazyRow(
                state = row2State,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = CompanyListCardContentPadding)
                    .padding(bottom = 6.dp)
                    .trackHorizontalListSwipe(
                        scrollState = row2State,
                        key = item.company_id,
                        guard = infoSwipeGuard,
                    ),
                horizontalArrangement = Arrangement.spacedBy(infoCardSpacing),
            ) {
                // Cards are emitted on the LazyListScope receiver. Each gets
                // the item, the card size, onInfoClick and the card's own onClick.
                companyListRowItems(item, infoCardSize, { info -> InfoClickAction(onInfoClick, info)() }, onClick)
            }
        }
    }
}

/*
 * Picks one full-screen view of the company list from the current CompanyListUiState, or the
 * scrolling list once items exist. A single when chooses the view by checking loading, error and
 * emptiness in that order. The list content is built once per set of inputs and reads the state
 * when it runs. Scroll position lives in the caller's LazyListState, so it outlives this
 * composable.
 */
// Pull-to-refresh body of the company list: page background, loading, error and empty
// states, and the lazy list of companies with its footer.


@Composable
fun CompanyListPanelBody(
    uiState: State<CompanyListUiState>,
    onCompanyClick: (Int) -> Unit,
    toast: State<String>,
    listState: LazyListState,
    pullToRefreshScope: BoxScope,
    onRetry: () -> Unit,
    viewModel: CompanyListViewModel,
    onItemAction: (Int) -> Unit,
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
                                CompanyListItemContent(
                                    items = uiState.value.items,
                                    onOpenCompany = onCompanyClick,
                                    tokenState = toast,
                                    onNeedLogin = onRetry,
                                    vm = viewModel,
                                    onOpenInfo = onItemAction,
                                    infoSwipeGuard = swipeGuard,
                                    stateDelegate = uiState,
                                )(this, index)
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

/*
 * Draws one selectable list row: a full-width clickable box holding the label, followed by a thin
 * divider, with the selected flag switching the background tint, text color and weight together.
 */
@Composable
private fun RegionSheetRow(
    label: String,
    selected: Boolean,
    primary: Color,
    onClick: () -> Unit,
) {
    // Background and clickable come before padding, so the tint and touch area span the whole
    // padded row rather than only the text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) Color(0xFFEAF9F2) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Selected text takes the caller's primary color and SemiBold; unselected text stays fixed
        // gray and Normal.
        Text(
            label,
            color = if (selected) primary else Color(0xFF333333),
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
    // Emitted as a sibling after the Box, so the parent layout decides where it sits.
    HorizontalDivider(color = Color(0xFFF0F2F6))
}

/*
 * Builds a horizontal strip of cards for one company inside a lazy list: one card per info item,
 * then a square card that leads to the whole company. The row function only emits lazy items, so
 * the caller supplies the enclosing lazy list, the card width and both open callbacks. Every card
 * uses the same width, so info covers and the trailing card line up as equal squares.
 */
// Info cards of one company, followed by a trailing "more" card.
private fun LazyListScope.companyListRowItems(
    company: CompanyListItem,
    cardWidth: Dp,
    onOpenInfo: (CompanyListInfoItem) -> Unit,
    onOpenCompany: () -> Unit
) {
    // Each info card is keyed by its info_id, so keys must stay unique across everything in the
    // enclosing lazy list.
    items(company.items, key = { it.info_id }) { item ->
        CompanyListInfoCard(
            item = item,
            cardWidth = cardWidth,
            onOpen = { onOpenInfo(item) }
        )
    }
    // The company_id prefix keeps this trailing card's key distinct per company when several
    // companies' rows share one list.
    item(key = "company_more_${company.company_id}") {
        CompanyListMoreCard(
            cardWidth = cardWidth,
            onClick = onOpenCompany
        )
    }
}

@Composable
internal fun CompanyListInfoCard(
    item: CompanyListInfoItem,
    cardWidth: Dp,
    onOpen: () -> Unit
) {
    // A null-free title that is empty or only whitespace, such as "  ", trims to "" and falls back
    // to the fixed label.
    val title = item.title.trim().ifBlank { "供求信息" }
    Column(
        modifier = Modifier
            .width(cardWidth)
            .clickableIfNotDragged(onOpen)
    ) {
        // Both the cover URL and the play-icon flag come from the same cover_url and
        // video_cover_urls pair, so a video-derived cover can show its play marker.
        MediaCover(
            url = firstStaticCoverUrl(
                item.cover_url,
                item.video_cover_urls
            ),
            modifier = Modifier
                .size(cardWidth)
                .clip(RoundedCornerShape(8.dp)),
            true,
            true,
            isVideo = listCoverShowsPlay(
                item.cover_url,
                item.video_cover_urls
            )
        )
        // Long titles are capped at two lines with an ellipsis so card heights stay bounded.
        Text(
            text = title,
            color = Color(4281545523),
            fontSize = 12.sp,
            lineHeight = 15.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}

@Composable
private fun CompanyListMoreCard(
    cardWidth: Dp,
    onClick: () -> Unit
) {
    // This card opens through plain clickable, while info cards use clickableIfNotDragged.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(cardWidth)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(4294112245))
            .clickable(onClick = onClick)
    ) {
        // The two words are stacked as separate Text lines, centred in the square.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "查看",
                color = Color(4289770684),
                fontSize = 14.sp,
                lineHeight = 18.sp
            )
            Text(
                text = "更多",
                color = Color(4289770684),
                fontSize = 14.sp,
                lineHeight = 18.sp
            )
        }
    }
}
