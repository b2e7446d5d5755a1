/*
 * The nearby tab: a header with the current city (tapping it opens the region picker) and a search
 * entry, three tabs (供应, 求购, 企业), a pull-to-refresh body and the main dock. The city comes from
 * the caller; every change of it reloads LocationRecommendViewModel, which owns the lists, paging,
 * favorites and loading flags. Supply and purchase show the local feed as a waterfall; the company
 * tab lists company cards through CompanyListItemContent and pages as it nears the end. The
 * device's last known position (LocationHelper) feeds the distance shown on each company card.
 */
package com.telrelia.app.ui.location

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.CompanyListItem
import com.telrelia.app.ui.components.DockTab
import com.telrelia.app.ui.components.ListEmptyStatusText
import com.telrelia.app.ui.components.ListErrorStatusText
import com.telrelia.app.ui.components.MainDock
import com.telrelia.app.ui.components.WaterfallFeed
import com.telrelia.app.ui.components.collectLoadMoreAtEnd
import com.telrelia.app.ui.components.mainDockContentBottomInset
import com.telrelia.app.ui.components.waterfallListFooter
import com.telrelia.app.ui.home.HorizontalListSwipeGuard
import com.telrelia.app.ui.search.SearchCategory
import com.telrelia.app.util.LocationHelper
import kotlinx.coroutines.launch

/**
 * Background of the Scaffold behind the header and list. The header column paints itself white
 * over it.
 */
private val LocalPageBg = Color(0xFFF5F6F8)

/** 企业卡片之间的间距 */
internal val CompanyCardSpacing = 8.dp

/** 首张企业卡片顶部与 Tab 栏衔接的渐隐高度 */
private val LocalTabFadeHeight = 12.dp

/**
 * A tab's position in this list is the index that selectMainTab receives and that is compared with
 * viewModel.mainTab. Reordering the labels changes which tab each index selects.
 */
private val LocalMainTabs = listOf("供应", "求购", "企业")

/**
 * The first company card sits flush under the white tab strip; a short white-to-clear fade over
 * its top edge joins the two.
 */
internal fun overlapLocalTabFade(modifier: Modifier): Modifier =
    modifier.drawWithContent {
        // The content is drawn first, so the gradient lands on top of the card instead of
        // underneath it.
        drawContent()
        // The band is capped at the content's own height. For example, at 3x density 12dp is 36px,
        // so content only 30px tall gets a 30px fade rather than a band that overruns it.
        val fadeHeight = LocalTabFadeHeight.toPx().coerceAtMost(size.height)
        // The gradient runs from opaque white at y=0 to transparent at fadeHeight. Only a
        // full-width band of that height is painted, so the rest of the card is untouched.
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(Color.White, Color.White.copy(alpha = 0f)),
                startY = 0f,
                endY = fadeHeight,
            ),
            size = Size(size.width, fadeHeight),
        )
    }

/**
 * Sources passed on with ids: "location" for the local feed; company cards pass
 * "location_company" themselves. onKeywordSearch gets an empty keyword and the search type of the
 * shown tab.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocationRecommendScreen(
    currentCityName: String,
    currentCityCode: Long?,
    onRegionPickerClick: () -> Unit,
    onKeywordSearch: (keyword: String, type: Int) -> Unit,
    onDetailClick: (infoId: Int, source: String) -> Unit,
    onCompanyClick: (companyId: Int, source: String) -> Unit,
    onUserClick: (userId: Int) -> Unit,
    onLoginClick: () -> Unit,
    onHomeClick: () -> Unit,
    onLocationClick: () -> Unit = {},
    onPublish: () -> Unit = {},
    onMessages: () -> Unit = {},
    onMine: () -> Unit = {},
    onRefresh: () -> Unit = {},
    messageCount: Int = 0,
    showPageTitle: Boolean = false,
    viewModel: LocationRecommendViewModel = viewModel(),
) {
    // Used only to ask LocationHelper for the device's last position.
    val context = LocalContext.current
    // Used by the dock's location tap. Scrolling to the top is a suspend call, so it needs a
    // coroutine scope that lives with the composition.
    val scope = rememberCoroutineScope()
    // One list state is shared by the LazyColumn, the load-more collector and the scroll reset on
    // a tab change. All three must act on the same state.
    val listState = rememberLazyListState()
    // Cards see an empty token until the token store first emits. The State itself is handed down,
    // so cards read the current value when they compose.
    val tokenState = TelreliaApp.instance.tokenStore.tokenFlow.collectAsState(initial = "")
    // Latitude and longitude stay null until a fix arrives, and stay null if there is none. They
    // are passed as MutableState so company cards recompose when they are filled.
    val userLat = remember { mutableStateOf<Double?>(null) }
    val userLng = remember { mutableStateOf<Double?>(null) }
    // Remembered once, so every company card shares one guard across recompositions.
    val infoSwipeGuard = remember { HorizontalListSwipeGuard() }
    // Keyed on viewModel, so a different ViewModel instance gets its own SelectMainTabRef.
    val selectMainTab = remember(viewModel) { SelectMainTabRef(viewModel) }
    // Trimming makes a whitespace-only name count as empty, which shows the pick-a-city prompt. It
    // also keeps "X" and " X " from keying two separate loads.
    val cityName = currentCityName.trim()

    // A new city (or the first composition) loads the shown tab for it; a blank city clears.
    LaunchedEffect(cityName, currentCityCode) {
        // Both the name and the code are keys, so a changed code with the same name also reloads.
        viewModel.loadLocalSupplyDemand(cityName, currentCityCode)
    }
    // The device's last fix, when location is allowed, gives the distance on company cards.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the position is read once each time the screen enters composition and
        // is not refreshed while it stays shown. A null result leaves both coordinates null.
        LocationHelper.getDeviceLocation(context)?.let { fix ->
            userLat.value = fix.latitude
            userLng.value = fix.longitude
        }
    }
    // Each change of mainTab jumps to the first row without animation, so the new tab never opens
    // at the old tab's offset.
    LaunchedEffect(viewModel.mainTab) {
        listState.scrollToItem(0)
    }
    // Paging runs only on the company tab, only while more pages exist, and not during a first
    // load or a pull refresh. The supply and purchase feed arrives whole, and its footer below is
    // fixed to no more.
    listState.collectLoadMoreAtEnd(
        enabled = viewModel.isCompanyTab && viewModel.companyHasMore && !viewModel.loading && !viewModel.refreshing,
        loadingMore = viewModel.companyLoadingMore,
        triggerKey = viewModel.companySinceId,
        onLoadMore = viewModel::loadMoreCompanies,
    )

    // The dock is the Scaffold's bottom bar. Tapping the location entry while already here scrolls
    // the list up first, then calls onLocationClick.
    Scaffold(
        containerColor = LocalPageBg,
        bottomBar = {
            MainDock(
                current = DockTab.Location,
                onHome = onHomeClick,
                onLocation = {
                    scope.launch { scrollListToTop(listState) }
                    onLocationClick()
                },
                onPublish = onPublish,
                onMessages = onMessages,
                onMine = onMine,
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
            // statusBarsPadding is applied after the white background, so the white also fills the
            // area under the status bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .statusBarsPadding(),
            ) {
                // The "附近" title is off by default and appears only when the caller sets
                // showPageTitle.
                if (showPageTitle) {
                    Text(
                        text = "附近",
                        modifier = Modifier.padding(start = 16.dp, top = 10.dp),
                        color = TextPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The city label uses the same LocationHelper.getDisplayText(cityName) text as
                    // the dock's locationLabel, followed by a down-arrow mark.
                    Text(
                        text = "${LocationHelper.getDisplayText(cityName)} ▾",
                        modifier = Modifier
                            .clickable(onClick = onRegionPickerClick)
                            .padding(end = 10.dp, top = 6.dp, bottom = 6.dp),
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                    // The search hint and route type follow the shown tab. On the company tab the
                    // search opens for companies, and the empty keyword opens it without a query.
                    val searchCategory = if (viewModel.isCompanyTab) SearchCategory.Company else SearchCategory.SupplyDemand
                    Text(
                        text = searchCategory.hint,
                        modifier = Modifier
                            .weight(1f)
                            .background(SectionGap, RoundedCornerShape(18.dp))
                            .clickable { onKeywordSearch("", searchCategory.routeType) }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        color = TextSecondary,
                        fontSize = 14.sp,
                        maxLines = 1,
                    )
                }
                // One clickable column per label. A tap goes through selectMainTab with the
                // label's index.
                Row(modifier = Modifier.padding(horizontal = 8.dp)) {
                    LocalMainTabs.forEachIndexed { index, label ->
                        val active = viewModel.mainTab == index
                        Column(
                            modifier = Modifier
                                .clickable { selectMainTab(index) }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = label,
                                color = if (active) PrimaryGreen else TextPrimary,
                                fontSize = 16.sp,
                                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                            )
                            Spacer(Modifier.height(4.dp))
                            // The indicator bar is always laid out and is only transparent when
                            // inactive. Moving the selection therefore never changes a tab's
                            // height.
                            Box(
                                Modifier
                                    .width(18.dp)
                                    .height(3.dp)
                                    .background(
                                        if (active) PrimaryGreen else Color.Transparent,
                                        RoundedCornerShape(1.5.dp),
                                    ),
                            )
                        }
                    }
                }
            }
            // Pull-to-refresh reloads for the same trimmed city and code, then tells the caller.
            // The spinner follows viewModel.refreshing.
            PullToRefreshBox(
                isRefreshing = viewModel.refreshing,
                onRefresh = {
                    viewModel.refreshLocalSupplyDemand(cityName, currentCityCode)
                    onRefresh()
                },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                // Only the list of the shown tab counts. A full supply feed does not hide the
                // empty state of an empty company tab.
                val companyTab = viewModel.isCompanyTab
                val hasItems = if (companyTab) viewModel.companyItems.isNotEmpty() else viewModel.localItems.isNotEmpty()
                // The order matters. With no city, the prompt wins over everything. The spinner
                // and the error appear only while the tab has no items, so a reload or a failed
                // refresh keeps existing rows on screen.
                when {
                    // Tapping anywhere on the prompt opens the region picker.
                    cityName.isEmpty() -> LocalStatusBox(onClick = onRegionPickerClick) {
                        Text("请选择城市", color = PrimaryGreen, fontSize = 15.sp)
                    }
                    viewModel.loading && !hasItems -> LocalStatusBox {
                        CircularProgressIndicator(color = PrimaryGreen)
                    }
                    // Tapping the error retries through the refresh path with the current city.
                    viewModel.error != null && !hasItems -> LocalStatusBox(
                        onClick = { viewModel.refreshLocalSupplyDemand(cityName, currentCityCode) },
                    ) {
                        // error is read from the ViewModel again here and is not smart-cast from
                        // the null check above, hence orEmpty.
                        ListErrorStatusText(viewModel.error.orEmpty())
                    }
                    // The empty text depends on the tab: "本地暂无企业" for companies, otherwise
                    // "本地暂无信息".
                    !hasItems -> LocalStatusBox {
                        ListEmptyStatusText(if (companyTab) "本地暂无企业" else "本地暂无信息")
                    }
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                    ) {
                        if (companyTab) {
                            // The company list is passed on as List<Any?>. The key lambda below
                            // casts each item back to CompanyListItem, so companyItems may hold
                            // only that type.
                            val items: List<Any?> = viewModel.companyItems
                            val itemContent = CompanyListItemContent(
                                items = items,
                                onOpenCompany = onCompanyClick,
                                tokenState = tokenState,
                                onNeedLogin = onLoginClick,
                                viewModel = viewModel,
                                onItemClick = onDetailClick,
                                infoSwipeGuard = infoSwipeGuard,
                                userLat = userLat,
                                userLng = userLng,
                            )
                            // Keys are "company_" plus company_id. LazyColumn requires unique
                            // keys, so one company id must not appear twice in the list.
                            items(
                                count = items.size,
                                key = ItemKeyFunction({ _, item -> "company_${(item as CompanyListItem).company_id}" }, items),
                                contentType = ItemContentTypeFunction(items),
                            ) { index -> itemContent(this, index) }
                            // hasItems is passed as true because this branch is reached only when
                            // companyItems is non-empty.
                            waterfallListFooter(
                                loadingMore = viewModel.companyLoadingMore,
                                hasMore = viewModel.companyHasMore,
                                hasItems = true,
                            )
                        } else {
                            // The whole waterfall is one lazy item. Its key includes infoType, so
                            // switching between supply and purchase replaces the feed item instead
                            // of reusing the old one's state.
                            item(key = "local_feed_${viewModel.infoType}") {
                                WaterfallFeed(
                                    items = viewModel.localItems,
                                    onItemClick = { id -> onDetailClick(id, "location") },
                                    onCompanyClick = { id -> onCompanyClick(id, "location") },
                                    onPublisherClick = onUserClick,
                                    modifier = Modifier.padding(top = 8.dp),
                                    source = "location_local",
                                )
                            }
                            // The local feed has no paging here, so its footer never shows loading
                            // or more.
                            waterfallListFooter(loadingMore = false, hasMore = false, hasItems = true)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A centered full-size box for the prompt, spinner, error and empty states. It is clickable only
 * when onClick is given, so the spinner and the empty text ignore taps.
 */
@Composable
private fun LocalStatusBox(onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
