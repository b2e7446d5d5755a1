/*
 * Browse history in three swipeable tabs, listings (browse_type 0), companies (1) and users (2),
 * backed by BrowseHistoryViewModel. Listings are laid out two per row, companies as cards with
 * their latest listings in a horizontal strip and a favorite button, users as rows with their
 * avatar. The list pages with the view model's cursor when it nears its end, and the top bar's
 * "清空" clears the current tab after a confirmation. The lazy-list keys, content types and item
 * bodies come from the BrowseHistory* adapters beside this file.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.telrelia.app.R
import com.telrelia.app.data.api.BrowseHistoryItem
import com.telrelia.app.data.api.CompanyListInfoItem
import com.telrelia.app.media.firstStaticCoverUrl
import com.telrelia.app.media.listCoverShowsPlay
import com.telrelia.app.media.resolveCompanyCoverUrl
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.ui.components.AppConfirmDialog
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.MediaCover
import com.telrelia.app.ui.components.MineSubPageTopBar
import com.telrelia.app.ui.components.SwipeTabBar
import com.telrelia.app.ui.components.SwipeTabPager
import com.telrelia.app.ui.components.collectLoadMoreAtEnd
import com.telrelia.app.ui.components.rememberSwipeTabPagerState
import kotlinx.coroutines.launch

/**
 * The accent colour for the selected tab, the active clear action, the favorite button and every
 * spinner.
 */
private val HistoryGreen = Color(0xFF42B983)
/**
 * The secondary text colour, also used to grey out the clear action and an already-favorited
 * button.
 */
private val HistorySubText = Color(0xFF8A9199)

/**
 * The items, the current browse type and the paging flags all live in model. The screen itself
 * keeps only the scroll position, the pager, a coroutine scope and the dialog flag.
 */
@Composable
fun BrowseHistoryScreen(
    onBack: () -> Unit,
    onOpenDetail: (Int) -> Unit,
    onOpenCompany: (Int) -> Unit,
    onOpenProfile: (Int) -> Unit,
    model: BrowseHistoryViewModel = viewModel(),
) {
    // The State object is kept alongside the delegated value below because it is passed on to the
    // content of the company rows.
    val stateDelegate = model.state.collectAsState()
    val state by stateDelegate
    // Tab clicks are plain callbacks, so animating the pager needs this composition-bound scope.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The dialog flag is local UI state held by remember, so it is not kept in the view model.
    var showClearConfirm by remember { mutableStateOf(false) }
    // The pager has three pages and starts at state.browseType. The tab-switch callback is
    // remembered per model, so recomposition does not create a new one.
    val pagerState = rememberSwipeTabPagerState(3, state.browseType, remember(model) { BrowseHistorySwitchTab(model) })

    // Every tab shares one list state, so it returns to the top whenever the tab changes.
    LaunchedEffect(state.browseType, block = ScrollListToStart(listState))
    // Loading more is allowed only after the first load, while more pages remain and the list is
    // non-empty. The cursor sinceId is passed as triggerKey, so the check is keyed to the current
    // page cursor.
    listState.collectLoadMoreAtEnd(
        enabled = !state.loading && state.hasMore && state.items.isNotEmpty(),
        loadingMore = state.loadingMore,
        triggerKey = state.sinceId,
    ) { model.loadMore() }

    // showClearConfirm is reset before clearCurrent runs, so the dialog closes at once. The toast
    // then reports the callback's ok flag as success or failure.
    if (showClearConfirm) {
        AppConfirmDialog(
            title = "清空浏览记录",
            message = "确定清空当前分类下的全部浏览记录吗？",
            confirmText = "确定",
            onConfirm = {
                showClearConfirm = false
                model.clearCurrent { ok -> AppToast.show(if (ok) "已清空" else "清空失败") }
            },
            onDismiss = { showClearConfirm = false },
        )
    }

    // topBar stacks the title bar and the tab bar in one white column, so the Scaffold pads the
    // pager below both.
    Scaffold(
        containerColor = Color(0xFFF6F7F9),
        topBar = {
            Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
                // The clear action is greyed out and unclickable while the current tab is empty or
                // a clear is already running, so a second tap cannot start another clear.
                MineSubPageTopBar(
                    title = "浏览记录",
                    onBack = onBack,
                    actions = {
                        Text(
                            text = "清空",
                            fontSize = 14.sp,
                            color = if (state.items.isEmpty() || state.clearing) HistorySubText else HistoryGreen,
                            modifier = Modifier
                                .clickable(enabled = state.items.isNotEmpty() && !state.clearing) { showClearConfirm = true }
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                        )
                    },
                )
                // Tapping the tab that is already selected reloads it with refresh(true). Tapping
                // another tab only animates the pager there in the composition scope.
                SwipeTabBar(
                    pagerState,
                    listOf("供求", "企业", "用户"),
                    { index ->
                        if (state.browseType == index) model.refresh(true)
                        else scope.launch(block = AnimatePagerToPage(pagerState, index))
                    },
                    selectedColor = HistoryGreen,
                )
            }
        },
    ) { padding ->
        SwipeTabPager(pagerState, Modifier.fillMaxSize().padding(padding)) { page ->
            when {
                // Only the page of the current type shows data; a page swiped into view before the
                // switch lands shows a spinner.
                page != state.browseType || (state.loading && state.items.isEmpty()) -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = HistoryGreen) }
                // Reached only once loading has finished with no items. With error set the text
                // becomes a tap target that retries with refresh(true); otherwise it is a plain
                // empty message.
                state.items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = if (state.error) "加载失败，点击重试" else "暂无浏览记录",
                        fontSize = 14.sp,
                        color = HistorySubText,
                        modifier = Modifier.clickable(enabled = state.error) { model.refresh(true) },
                    )
                }
                else -> LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                ) {
                    // A snapshot of the current tab's items, used by all three branches below.
                    val items = state.items
                    when (page) {
                        0 -> {
                            // Two listings per row, keyed by the row's first listing.
                            val rows = items.map {
                                // Each history entry is rebuilt as a CompanyListInfoItem, which
                                // BrowseHistoryGridRow renders. chunked(2) pairs them up: for
                                // example, 5 entries give rows of sizes 2, 2 and 1, so rows.size
                                // is 3.
                                CompanyListInfoItem(it.info_id, it.title, it.cover_url, it.video_cover_urls)
                            }.chunked(2)
                            // Keys come from the first listing in each row. For example, rows
                            // [[12, 15], [20]] get the keys "info_12" and "info_20".
                            items(
                                count = rows.size,
                                key = BrowseHistoryRowKey({ row -> "info_${row.first().info_id}" }, rows),
                                contentType = BrowseHistoryRowContentType(BrowseHistoryRowDefault, rows),
                                itemContent = { index -> BrowseHistoryRowContent(rows, onOpenDetail).invoke(this, index) },
                            )
                        }
                        // Company keys join item_id with browsed_at, so the same company browsed
                        // at two different times gets two distinct keys. The users tab below
                        // follows the same pattern with a "user_" prefix and turns the clicked
                        // Long id back into an Int for onOpenProfile.
                        1 -> items(
                            count = items.size,
                            key = BrowseHistoryItemKey({ "company_${it.item_id}_${it.browsed_at}" }, items),
                            contentType = BrowseHistoryItemContentType(BrowseHistoryItemDefault, items),
                            itemContent = { index ->
                                BrowseHistoryItemContent(items, onOpenCompany, onOpenDetail, model, stateDelegate).invoke(this, index)
                            },
                        )
                        else -> items(
                            count = items.size,
                            key = BrowseHistoryItemKey({ "user_${it.item_id}_${it.browsed_at}" }, items),
                            contentType = BrowseHistoryItemContentType(BrowseHistoryItemDefault, items),
                            itemContent = browseHistoryItemContent(items) { id -> onOpenProfile(id.toInt()) },
                        )
                    }
                    // The footer shows a small spinner while the next page loads, or an
                    // end-of-list note once hasMore is false. When more pages remain and none is
                    // loading, nothing is added.
                    if (state.loadingMore) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = HistoryGreen, strokeWidth = 2.dp)
                            }
                        }
                    } else if (!state.hasMore) {
                        item {
                            Text(
                                text = "没有更多了",
                                fontSize = 12.sp,
                                color = Color(0xFF888888),
                                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** 供求浏览记录：一行两个，封面 + 标题 */
@Composable
internal fun BrowseHistoryGridRow(rowItems: List<CompanyListInfoItem>, onOpenInfo: (Int) -> Unit) {
    // With spacedBy(8dp) and weight(1f) on each cell, the two cells of a row split the width
    // equally.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        rowItems.forEach { item ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.White)
                    .clickable { onOpenInfo(item.info_id) },
            ) {
                // A square cover; the image URL and the play-badge flag both come from the same
                // cover_url and video_cover_urls pair.
                MediaCover(
                    firstStaticCoverUrl(item.cover_url, item.video_cover_urls),
                    Modifier.fillMaxWidth().aspectRatio(1f),
                    isVideo = listCoverShowsPlay(item.cover_url, item.video_cover_urls),
                )
                // A blank title falls back to the generic "供求信息" label, capped at two lines with
                // an ellipsis.
                Text(
                    text = item.title.ifBlank { "供求信息" },
                    fontSize = 14.sp,
                    color = Color(0xFF222222),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(8.dp),
                )
            }
        }
        // A lone last listing keeps half the width.
        if (rowItems.size == 1) Spacer(Modifier.weight(1f))
    }
}

/** 企业卡片里的一条供求缩略图 */
@Composable
internal fun BrowseHistoryCompanyInfoThumb(thumb: CompanyListInfoItem, onClick: () -> Unit) {
    // A fixed 86dp width, together with a one-line title, gives every thumbnail in the company
    // card's strip the same footprint.
    Column(modifier = Modifier.width(86.dp).clickable(onClick = onClick)) {
        // The thumbnail uses the compact variant of MediaCover and follows the same cover and
        // play-badge rules as the listing grid.
        MediaCover(
            firstStaticCoverUrl(thumb.cover_url, thumb.video_cover_urls),
            Modifier.size(86.dp).clip(RoundedCornerShape(5.dp)),
            compact = true,
            isVideo = listCoverShowsPlay(thumb.cover_url, thumb.video_cover_urls),
        )
        Text(
            text = thumb.title,
            fontSize = 12.sp,
            color = Color(0xFF4A4F58),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/** 企业浏览记录：企业信息、收藏按钮与最近的供求 */
@Composable
internal fun BrowseHistoryCompanyCard(
    row: BrowseHistoryItem,
    favoriteUpdating: Boolean,
    onOpenCompany: (Int) -> Unit,
    onOpenInfo: (Int) -> Unit,
    onFavorite: (Int) -> Unit,
) {
    // The context is needed only by resolveCompanyCoverUrl below.
    val context = LocalContext.current
    val company = row.company
    // The id falls back in order: the embedded company's company_id, then row.company_id if it is
    // positive, then item_id. For example, with no company, company_id 0 and item_id 42, the
    // result is 42.
    val companyId = company?.company_id ?: row.company_id.takeIf { it > 0 } ?: row.item_id
    // Any positive is_favor counts as favorited, and a row with no company data counts as not
    // favorited.
    val favored = (company?.is_favor ?: 0) > 0
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .padding(10.dp),
    ) {
        // The header opens the company only while the entry is not deleted; a deleted entry is
        // shown but inert.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(enabled = !row.is_deleted) { onOpenCompany(companyId) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The embedded company's cover is preferred, with the row's own cover_url as the
            // fallback.
            MediaCover(
                resolveCompanyCoverUrl(context, company?.cover_url ?: row.cover_url),
                Modifier.size(52.dp).clip(RoundedCornerShape(6.dp)),
            )
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // ifBlank { null } turns a blank company name into null so the elvis can fall
                // through to the row title, and then to "企业" if that is blank too.
                Text(
                    text = company?.company_name?.ifBlank { null } ?: row.title.ifBlank { "企业" },
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF222222),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A deleted entry shows the invalid-company note. Otherwise the trimmed address is
                // shown, or the browse time when the address is missing or blank.
                Text(
                    text = if (row.is_deleted) "该企业已失效" else company?.address?.trim().orEmpty().ifBlank { row.browsed_at },
                    fontSize = 12.sp,
                    color = HistorySubText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The favorite button appears only with company data and a live entry. It is disabled
            // while favoriteUpdating is true, and it sends company.company_id.
            if (company != null && !row.is_deleted) {
                // The 999dp corner radius rounds the button into a pill whatever its text width.
                Text(
                    text = if (favored) "已收藏" else "收藏",
                    fontSize = 13.sp,
                    color = if (favored) HistorySubText else HistoryGreen,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .clickable(enabled = !favoriteUpdating) { onFavorite(company.company_id) }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
        }
        // A missing company or empty items list gives an empty strip, and the spacer and row below
        // are then skipped.
        val thumbs = company?.items.orEmpty()
        if (thumbs.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Thumbnails are keyed by info_id and open the listing through onOpenInfo.
                items(
                    count = thumbs.size,
                    key = CompanyCardItemKey({ it.info_id }, thumbs),
                    contentType = CompanyCardItemContentType(CompanyCardItemDefault, thumbs),
                    itemContent = { index -> CompanyCardItemContent(thumbs, onOpenInfo).invoke(this, index) },
                )
            }
        }
    }
}

/** 用户浏览记录：头像、昵称与浏览时间 */
@Composable
internal fun BrowseHistoryUserRow(row: BrowseHistoryItem, onOpenUserProfile: (Long) -> Unit) {
    // user_id is used when it is positive, otherwise item_id. It is widened to Long for the
    // callback, which the screen turns back into an Int.
    val userId = row.user_id.takeIf { it > 0 } ?: row.item_id
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .clickable(enabled = !row.is_deleted) { onOpenUserProfile(userId.toLong()) }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank resolved avatar URL becomes null, so the bundled default avatar is shown
        // instead. Crop fills the 46dp circle.
        AsyncImage(
            model = resolveMediaUrl(row.cover_url).ifBlank { null } ?: R.drawable.user_default,
            contentDescription = null,
            modifier = Modifier.size(46.dp).clip(CircleShape).background(Color(0xFFEEF2F7)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = row.title.ifBlank { "用户" },
                fontSize = 16.sp,
                color = Color(0xFF222222),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A deleted user shows the closed-account note; otherwise the browse time is shown,
            // with "--" when it is blank.
            Text(
                text = if (row.is_deleted) "该用户已注销" else "浏览于：${row.browsed_at.ifBlank { "--" }}",
                fontSize = 12.sp,
                color = HistorySubText,
            )
        }
    }
}
