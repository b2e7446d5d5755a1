/*
 * The home tab: a header with the corner ad, the 首页/企业/行情 section tabs, the search entry and
 * (on the home section) the category strip, then one of three bodies, and the main dock at the
 * bottom. The home body is a pull-to-refresh list with the index ads, the supply/purchase and
 * recommend switches and the waterfall feed, which pages through HomeViewModel.loadMore as it nears
 * its end. The company body hosts CompanyListPanel and the quote body hosts QuotePanel. Horizontal
 * swipes go through the view model, which steps categories first and sections after. Clicks leave
 * through the caller's callbacks; the screen keeps only scroll state.
 */
package com.telrelia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.data.api.hasVisibleAd
import com.telrelia.app.data.local.AppConfigStore
import com.telrelia.app.ui.company.CompanyListPanel
import com.telrelia.app.ui.components.DockTab
import com.telrelia.app.ui.components.HomeSearchEntry
import com.telrelia.app.ui.components.ListEmptyStatusText
import com.telrelia.app.ui.components.ListErrorStatusText
import com.telrelia.app.ui.components.MainDock
import com.telrelia.app.ui.components.WaterfallFeed
import com.telrelia.app.ui.components.WaterfallFeedSkeleton
import com.telrelia.app.ui.components.collectLoadMoreAtEnd
import com.telrelia.app.ui.components.mainDockContentBottomInset
import com.telrelia.app.ui.components.waterfallListFooter
import com.telrelia.app.ui.quote.QuotePanel
import com.telrelia.app.ui.search.SearchCategory
import com.telrelia.app.util.LocationHelper
import kotlinx.coroutines.launch

private val HomePageBg = Color(0xFFF5F6F8)
/**
 * Fill colour of a selected switch chip; the chip's text turns white on it.
 */
private val HomeGreen = Color(0xFF11B658)

/**
 * onCardClick and onMerchant get a source tag with the id. onSearch opens the search page with the
 * shown keyword as its placeholder; onSearchResult searches that keyword at once. onTabLocation
 * reports that home is the shown tab each time the screen enters composition. onTabSelected runs
 * when the dock's home tab is tapped while home is shown; onRefresh runs with every pull refresh.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onCardClick: (infoId: Int, source: String) -> Unit,
    onLocation: () -> Unit,
    cityName: String,
    onTabSelected: () -> Unit,
    onTabLocation: () -> Unit,
    onRefresh: () -> Unit,
    onSearch: (keyword: String, filterType: Int) -> Unit,
    onSearchResult: (keyword: String, filterType: Int) -> Unit,
    onShowQuoteHistory: (priceFuturesId: Int) -> Unit,
    onMerchant: (companyId: Int, source: String) -> Unit,
    onMerchantHomepage: (userId: Int) -> Unit,
    onAppLink: (url: String, title: String) -> Unit,
    onNeedLogin: () -> Unit,
    onPublish: () -> Unit = {},
    onMessages: () -> Unit = {},
    onMine: () -> Unit = {},
    messageCount: Int = 0,
    vm: HomeViewModel = viewModel(),
) {
    // Each new HomeUiState emission recomposes the whole screen, including the choice of page and
    // feed list state.
    val state by vm.state.collectAsState()
    // The configured keywords are handed down to the search entry.
    val searchKeywords by AppConfigStore.searchKeywordsFlow.collectAsState()
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // One list state per category and mode, so switching keeps each list's own position.
    val feedListState = vm.feedScrollStates.feedState(state.activeCategoryId, state.hotMode)
    // The company and quote scroll states are remembered here, above the page switch. Their
    // positions therefore survive while those panels leave composition on another section.
    val companyListState = rememberLazyListState()
    val quoteScrollState = rememberScrollState()
    // Created once and shared with the feed body's swipe detector, whose shouldBlockTabSwipe asks
    // it through shouldBlock.
    val feedSwipeGuard = remember { HorizontalListSwipeGuard() }
    // Any section other than Company or Quote falls back to the home page.
    val page = when (state.mainSection) {
        MainSection.Company -> HomeMainSlidePage.Company
        MainSection.Quote -> HomeMainSlidePage.Quote
        else -> HomeMainSlidePage.Home
    }

    // Runs each time the screen enters composition. The cache restore is tried before
    // ensureFeedLoaded is called.
    LaunchedEffect(Unit) {
        onTabLocation()
        vm.tryRestoreFromCacheIfNeeded()
        vm.ensureFeedLoaded()
    }
    // Another screen covering home snapshots the feed; coming back restores or reloads it.
    DisposableEffect(lifecycleOwner) {
        // ON_STOP and ON_START are the only events handled; every other event is ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> vm.onHomeCovered()
                Lifecycle.Event.ON_START -> vm.onHomeReturnedToForeground()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed on dispose, and the effect re-registers if the lifecycle owner
        // changes.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Paging is armed only on the home page, with more items available and no full load running.
    // For example, while the company section is shown, the feed never calls loadMore even if
    // hasMore is true. state.sinceId is passed as the trigger key.
    feedListState.collectLoadMoreAtEnd(
        enabled = page == HomeMainSlidePage.Home && state.hasMore && !state.loading,
        loadingMore = state.loadingMore,
        triggerKey = state.sinceId,
        onLoadMore = vm::loadMore,
    )

    // The button depends only on the first visible item's index. A list scrolled partway into item
    // 0 still hides it, and any index of 1 or more shows it.
    val showBackToTop = page == HomeMainSlidePage.Home && feedListState.firstVisibleItemIndex > 0
    // The dock's home tab switches back to the home section only when another section is shown.
    // onTabSelected runs in both cases, and back-to-top always scrolls the feed list.
    Scaffold(
        containerColor = HomePageBg,
        bottomBar = {
            MainDock(
                current = DockTab.Home,
                onHome = {
                    if (page != HomeMainSlidePage.Home) vm.selectHome()
                    onTabSelected()
                },
                onLocation = onLocation,
                onPublish = onPublish,
                onMessages = onMessages,
                onMine = onMine,
                showBackToTop = showBackToTop,
                onTop = { scope.launch { feedListState.animateScrollToItem(0) } },
                locationLabel = LocationHelper.getDisplayText(cityName),
                messageCount = messageCount,
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = mainDockContentBottomInset(padding.calculateBottomPadding())),
        ) {
            // The "all" tab selects the home category with a null id, which the feed body treats
            // as the unfiltered feed.
            HomeHeader(
                state = state,
                searchKeywords = searchKeywords,
                onHome = vm::selectHome,
                onCompany = vm::selectCompany,
                onQuote = vm::selectQuote,
                onSelectAll = { vm.selectHomeCategory(null) },
                onCategory = vm::selectCategory,
                onSearch = onSearch,
                onSearchResult = onSearchResult,
                onAppLink = onAppLink,
            )
            // These lambdas ask the view model at the moment a panel checks them, not when the
            // screen composes.
            val canSwipeNext = { vm.canSwipeMainTab(true) }
            val canSwipePrev = { vm.canSwipeMainTab(false) }
            // Only the current page is composed, so switching sections disposes the other panels.
            when (page) {
                // A pull refresh runs vm.refresh and then the caller's onRefresh. The error row's
                // retry runs only vm.refresh.
                HomeMainSlidePage.Home -> HomeFeedBody(
                    state = state,
                    listState = feedListState,
                    swipeGuard = feedSwipeGuard,
                    onRefresh = {
                        vm.refresh()
                        onRefresh()
                    },
                    onRetry = vm::refresh,
                    onSwipe = vm::handleFeedSwipe,
                    onInfoType = vm::setInfoType,
                    onToggleHot = vm::toggleHotMode,
                    onCardClick = { id -> onCardClick(id, "home") },
                    onCompanyClick = { id -> onMerchant(id, "home") },
                    onPublisherClick = onMerchantHomepage,
                    onAppLink = onAppLink,
                )
                // Company taps carry the "home_company" source tag instead of "home".
                HomeMainSlidePage.Company -> CompanyListPanel(
                    listState = companyListState,
                    onOpenCompany = { id -> onMerchant(id, "home_company") },
                    // The panel hands these on to its rows: onLocationClick as a signed-out
                    // favourite's onNeedLogin, onRegionSelect as a listing card's tap.
                    onLocationClick = onNeedLogin,
                    onRegionSelect = { id -> onCardClick(id, "home_company") },
                    onMainSwipeNext = { vm.swipeMainTab(true) },
                    onMainSwipePrev = { vm.swipeMainTab(false) },
                    canMainSwipeNext = canSwipeNext,
                    canMainSwipePrev = canSwipePrev,
                    modifier = Modifier.weight(1f),
                )
                // The quote panel uses the same swipe checks as the company panel, so both ask
                // canSwipeMainTab in the same way.
                HomeMainSlidePage.Quote -> QuotePanel(
                    modifier = Modifier.weight(1f),
                    listScrollState = quoteScrollState,
                    onItemClick = onShowQuoteHistory,
                    onSwipeNext = { vm.swipeMainTab(true) },
                    onSwipePrev = { vm.swipeMainTab(false) },
                    canSwipeNext = canSwipeNext,
                    canSwipePrev = canSwipePrev,
                )
            }
        }
    }
}

/**
 * Keeps no state of its own; every tab and search action goes out through the given callbacks.
 */
@Composable
private fun HomeHeader(
    state: HomeUiState,
    searchKeywords: List<String>,
    onHome: () -> Unit,
    onCompany: () -> Unit,
    onQuote: () -> Unit,
    onSelectAll: () -> Unit,
    onCategory: (Int) -> Unit,
    onSearch: (String, Int) -> Unit,
    onSearchResult: (String, Int) -> Unit,
    onAppLink: (String, String) -> Unit,
) {
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // The search category follows the section: the company and quote sections search their own kind.
    val searchCategory = SearchCategory.fromMainSection(state.mainSection)
    // The Box stacks the corner ad and the column. The column is the later child, so it draws over
    // the ad where they overlap.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White),
    ) {
        HomeTopCornerAd(
            ad = state.indexAds.topCorner,
            onAdClick = onAppLink,
            modifier = Modifier.align(Alignment.TopEnd),
        )
        Column(modifier = Modifier.fillMaxWidth()) {
            // The status bar height minus HomeMainNavStatusBarReduce is clamped at zero before the
            // tabs' top padding is added. A status bar shorter than the reduction therefore leaves
            // only HomeMainNavTabsTopPadding.
            Spacer(Modifier.height(maxOf(0.dp, statusBarTop - HomeMainNavStatusBarReduce) + HomeMainNavTabsTopPadding))
            HomeMainSectionTabs(
                section = state.mainSection,
                onHome = onHome,
                onCompany = onCompany,
                onQuote = onQuote,
            )
            Spacer(Modifier.height(HomeMainNavTabsBottomPadding))
            // onCategoryChange is ignored; the category always comes from the current section.
            HomeSearchEntry(
                category = searchCategory,
                onCategoryChange = {},
                // A shown keyword that is only the hint opens the search page without a placeholder.
                onEntryClick = { keyword, category ->
                    onSearch(if (keyword == category.hint) "" else keyword, category.routeType)
                },
                onSearchClick = { keyword, category ->
                    if (keyword == category.hint) {
                        // The keyword equals the category's hint, so the search page opens with an
                        // empty placeholder instead of searching for the hint.
                        onSearch("", category.routeType)
                    } else {
                        // Any real keyword skips the search page and runs the search at once with
                        // the category's route type.
                        onSearchResult(keyword, category.routeType)
                    }
                },
                keywords = searchKeywords,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 12.dp, top = HomeSearchEntryTopPadding, bottom = 6.dp),
            )
            // Given the section and the active category id, so the strip can mark the selected
            // one.
            HomeCategoryTabs(
                section = state.mainSection,
                selectedCategoryId = state.activeCategoryId,
                categories = state.categories,
                onSelectAll = onSelectAll,
                onCategory = onCategory,
            )
        }
    }
}

/**
 * Declared on ColumnScope so the pull-to-refresh box can take weight(1f) of the space left under
 * the header.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.HomeFeedBody(
    state: HomeUiState,
    listState: androidx.compose.foundation.lazy.LazyListState,
    swipeGuard: HorizontalListSwipeGuard,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onSwipe: (forward: Boolean) -> Unit,
    onInfoType: (Int) -> Unit,
    onToggleHot: () -> Unit,
    onCardClick: (Int) -> Unit,
    onCompanyClick: (Int) -> Unit,
    onPublisherClick: (Int) -> Unit,
    onAppLink: (String, String) -> Unit,
) {
    // An error only wins when there are no items; with items shown, the error is ignored. Empty
    // also needs the first load to be complete and no load running. For example, no items while
    // loading gives Content, which renders the skeleton.
    val phase = when {
        state.error != null && state.items.isEmpty() -> HomeFeedBodyPhase.Error
        state.items.isEmpty() && state.initialLoadComplete && !state.loading -> HomeFeedBodyPhase.Empty
        else -> HomeFeedBodyPhase.Content
    }
    // The ads arrive after the list has laid out its top past their empty row, and the list keeps
    // its first item: a list still at its top moves back onto them.
    val adsShown = state.activeCategoryId == null && !state.hotMode && state.indexAds.hasVisibleAd()
    // Fires only when adsShown changes. It jumps back just when the list sits exactly at the start
    // of index 1, which is the switches row when the ads row exists.
    LaunchedEffect(adsShown) {
        if (adsShown && listState.firstVisibleItemIndex == 1 && listState.firstVisibleItemScrollOffset == 0) listState.scrollToItem(0)
    }
    // The swipe detector forwards each direction to onSwipe, and the view model decides whether
    // that steps a category or a section.
    PullToRefreshBox(
        isRefreshing = state.refreshing,
        onRefresh = onRefresh,
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .detectHomeMainTabSwipe(
                enabled = true,
                onSwipeNext = { onSwipe(true) },
                onSwipePrev = { onSwipe(false) },
                intentDetection = true,
                shouldBlockTabSwipe = swipeGuard::shouldBlock,
            ),
    ) {
        // Fixed item keys let the list keep its position as the ads, status and feed rows appear
        // or change.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
        ) {
            // The index ads belong to the unfiltered home feed only.
            if (state.activeCategoryId == null && !state.hotMode) {
                item(key = "home_ads") {
                    HomeIndexAdsSection(ads = state.indexAds, onAdClick = onAppLink)
                }
            }
            item(key = "home_feed_switches") {
                HomeFeedSwitches(
                    infoType = state.infoType,
                    hotMode = state.hotMode,
                    onInfoType = onInfoType,
                    onToggleHot = onToggleHot,
                )
            }
            when (phase) {
                // The whole error row is clickable and retries the load.
                HomeFeedBodyPhase.Error -> item(key = "home_feed_error") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onRetry)
                            .padding(vertical = 48.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        ListErrorStatusText(state.error.orEmpty())
                    }
                }
                HomeFeedBodyPhase.Empty -> item(key = "home_feed_empty") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 48.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        ListEmptyStatusText("暂无信息")
                    }
                }
                // Content with no items means loading is still under way, so the skeleton stands
                // in.
                HomeFeedBodyPhase.Content -> if (state.items.isEmpty()) {
                    item(key = "home_feed_skeleton") { WaterfallFeedSkeleton() }
                } else {
                    // The whole waterfall is a single lazy item placed after the switches row.
                    item(key = "home_feed") {
                        WaterfallFeed(
                            items = state.items,
                            onItemClick = onCardClick,
                            onCompanyClick = onCompanyClick,
                            onPublisherClick = onPublisherClick,
                            source = "home",
                        )
                    }
                }
            }
            // The footer is added in every phase and is given hasMore, loadingMore and whether any
            // items exist.
            waterfallListFooter(
                loadingMore = state.loadingMore,
                hasMore = state.hasMore,
                hasItems = state.items.isNotEmpty(),
            )
        }
    }
}

/** 供应 / 求购 切换与「推荐」开关 */
@Composable
private fun HomeFeedSwitches(
    infoType: Int,
    hotMode: Boolean,
    onInfoType: (Int) -> Unit,
    onToggleHot: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Supply maps to infoType 0 and purchase to 1, and each chip is selected when infoType
        // matches its value.
        HomeSwitchChip("供应", infoType == 0) { onInfoType(0) }
        HomeSwitchChip("求购", infoType == 1) { onInfoType(1) }
        // The weighted spacer pushes the recommend chip to the end of the row.
        Spacer(Modifier.weight(1f))
        HomeSwitchChip("推荐", hotMode, onToggleHot)
    }
}

/**
 * The background is applied before clickable and the padding after it, so the whole pill, padding
 * included, takes the tap. A 999dp corner radius rounds both ends fully whatever the chip's
 * height.
 */
@Composable
private fun HomeSwitchChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier
            .background(if (selected) HomeGreen else Color.White, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        color = if (selected) Color.White else Color(0xFF333333),
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
    )
}
