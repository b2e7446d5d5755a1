/*
 * Shows the signed-in user's favorites in three swipeable tabs, one each for supply-and-demand
 * posts, companies and users, with a keyword search, paged loading and a manage mode that deletes
 * several favorites at once. FavoritesScreen reads one state flow from FavoritesViewModel and
 * sends every user action back to it: tab switches, search, load-more at the list end, selection
 * and batch unfavorite. Only the pager page equal to state.favoriteType shows data; every other
 * page shows a spinner. One LazyListState is shared by all three lists, so it is scrolled back to
 * the top whenever the type changes. The private row composables turn each item type into the same
 * FavoriteListRow layout.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.data.api.FavoriteCompanyItem
import com.telrelia.app.data.api.FavoriteInfoItem
import com.telrelia.app.data.api.FavoriteUserItem
import com.telrelia.app.media.firstStaticCoverUrl
import com.telrelia.app.media.listCoverShowsPlay
import com.telrelia.app.media.listPriceText
import com.telrelia.app.media.resolveCompanyCoverUrl
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.ListEmptyStatusText
import com.telrelia.app.ui.components.MediaCover
import com.telrelia.app.ui.components.MineSubPageTopBar
import com.telrelia.app.ui.components.SearchKeywordClearButton
import com.telrelia.app.ui.components.SwipeTabBar
import com.telrelia.app.ui.components.SwipeTabPager
import com.telrelia.app.ui.components.collectLoadMoreAtEnd
import com.telrelia.app.ui.components.rememberSwipeTabPagerState
import kotlinx.coroutines.launch

private val PageBg = Color(0xFFF6F7F9)
internal val ThemeGreen = Color(0xFF42B983)
private val TabInactive = Color(0xFF4A4F58)
private val InputBg = Color(0xFFF7F9FC)
private val InputBorder = Color(0xFFDBE1EA)
private val SubText = Color(0xFF7A7F88)
/**
 * Used both as the cover's side and as the height of the text column beside it, so the three text
 * lines are laid out within the cover's height.
 */
private val FavoriteCoverSize = 68.dp

@Composable
fun FavoritesScreen(
    onBack: () -> Unit,
    onOpenInfo: (Int) -> Unit,
    onOpenCompany: (Int) -> Unit,
    onOpenUserProfile: (Int) -> Unit,
    model: FavoritesViewModel = viewModel(),
) {
    val state by model.state.collectAsState()
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Remembered with its two keys so the same lambda is reused across recompositions; it drops
    // focus from the search field and hides the soft keyboard before any navigation or tab change.
    val clearFocus = remember(focusManager, keyboardController) {
        {
            focusManager.clearFocus()
            keyboardController?.hide()
        }
    }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Reloads the list for the given type index and scrolls the shared list state to the top,
    // since all three LazyColumns use listState and an old offset would otherwise carry over to
    // the new list.
    val onSwitchTab = remember(clearFocus, model, scope, listState) {
        { index: Int ->
            clearFocus()
            model.switchType(index)
            scope.launch { listState.scrollToItem(0) }
            Unit
        }
    }

    // The pager gets three pages, the current favorite type as its page, and onSwitchTab as its
    // callback.
    val pagerState = rememberSwipeTabPagerState(3, state.favoriteType, onSwitchTab)

    // Counts only the list for the selected type: 0 is posts, 1 is companies, and any other value
    // is users.
    val itemCount = when (state.favoriteType) {
        0 -> state.infoItems.size
        1 -> state.companyItems.size
        else -> state.userItems.size
    }
    // The isNotEmpty check is needed because all() is true on an empty list, which would show the
    // select-all radio as checked when there is nothing to select. selectedIds is one set holding
    // the ids of the current type's items.
    val allSelected = when (state.favoriteType) {
        0 -> state.infoItems.isNotEmpty() && state.infoItems.all { it.info_id in state.selectedIds }
        1 -> state.companyItems.isNotEmpty() && state.companyItems.all { it.company_id in state.selectedIds }
        else -> state.userItems.isNotEmpty() && state.userItems.all { it.user_id in state.selectedIds }
    }

    // Paging starts only after the first page has arrived, no full load is running, the server
    // reported more, and the list is not empty; with an empty list the end of the list would be
    // reached at once and keep asking for more.
    val canLoadMore = state.loaded &&
        !state.loading &&
        state.hasMore &&
        itemCount > 0

    // sinceId is passed along with the flags, so each new cursor value from the model can trigger
    // a new request once the end of the list is reached.
    listState.collectLoadMoreAtEnd(canLoadMore, state.loadingMore, state.sinceId) { model.loadMore() }

    Scaffold(
        containerColor = PageBg,
        topBar = {
            Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
                // Back first clears focus so the keyboard does not stay open after leaving the
                // screen.
                MineSubPageTopBar("我的收藏", { clearFocus(); onBack() })
                SwipeTabBar(
                    pagerState,
                    listOf("供求", "企业", "用户"),
                    { index ->
                        clearFocus()
                        // Re-selecting the current tab reloads it; otherwise the pager moves
                        if (state.favoriteType == index) {
                            model.switchType(index)
                            scope.launch { listState.scrollToItem(0) }
                        } else {
                            // Only the pager is moved here; the model is not called on this path.
                            scope.launch { pagerState.scrollToPage(index) }
                        }
                    },
                    selectedColor = ThemeGreen,
                    unselectedColor = TabInactive,
                )
            }
        },
        bottomBar = {
            if (state.manageMode) {
                // The dock appears only in manage mode and takes the count from selectedIds, so
                // the number shown is exactly the number of ids that the batch call will remove.
                ManageDock(
                    allSelected = allSelected,
                    count = state.selectedIds.size,
                    submitting = state.batchSubmitting,
                    onSelectAll = model::toggleSelectAll,
                    onUnfavorite = {
                        if (state.selectedIds.isEmpty()) {
                            AppToast.show("请先选择")
                        } else {
                            // The callback gets true on success and shows a matching toast; the
                            // dock's button stays disabled while batchSubmitting is true.
                            model.batchUnfavorite { ok ->
                                AppToast.show(if (ok) "已取消收藏" else "操作失败")
                            }
                        }
                    },
                )
            }
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
                // The search row sits above the pager, so it stays in place while the user swipes
                // between tabs.
                FavoriteSearchRow(
                    keyword = state.keywordInput,
                    manageMode = state.manageMode,
                    onKeywordChange = model::setKeywordInput,
                    onClear = model::clearKeyword,
                    onSearch = model::search,
                    onManageToggle = model::toggleManageMode,
                )
            }
            // During a swipe the next page is composed before favoriteType changes, so a page that
            // is not the current type shows only a spinner instead of another type's list.
            SwipeTabPager(pagerState, Modifier.fillMaxSize()) { page ->
                if (page != state.favoriteType) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color.White),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = ThemeGreen)
                    }
                } else {
                    when {
                        // The order of these cases matters: the full-screen spinner shows only
                        // while loading with no items, so a reload over existing items keeps the
                        // list visible; an empty list that is not loading shows the empty text.
                        state.loading && itemCount == 0 -> {
                            Box(
                                modifier = Modifier.fillMaxSize().background(Color.White),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(color = ThemeGreen)
                            }
                        }
                        itemCount == 0 -> {
                            Box(
                                modifier = Modifier.fillMaxSize().background(Color.White),
                                contentAlignment = Alignment.Center,
                            ) {
                                ListEmptyStatusText(
                                    if (state.error) "加载失败，点击重试" else "暂无收藏",
                                    modifier = Modifier.clickable(enabled = state.error) { model.refresh(true) },
                                    color = Color(0xFF888888),
                                    fontSize = 14.sp,
                                )
                            }
                        }
                        // Each LazyColumn keys its rows by the item id, so rows keep their state
                        // when items are removed after a batch unfavorite.
                        page == 0 -> {
                            LazyColumn(
                                state = listState,
                                modifier = Modifier.fillMaxSize(),
                            ) {
                                // In manage mode a tap on the row toggles selection like the check
                                // circle does; outside manage mode it opens the post by info_id.
                                itemsIndexed(
                                    state.infoItems,
                                    key = { _, item -> item.info_id },
                                ) { _, item ->
                                    FavoriteInfoRow(
                                        item = item,
                                        manageMode = state.manageMode,
                                        selected = item.info_id in state.selectedIds,
                                        onClick = {
                                            if (state.manageMode) model.toggleSelect(item.info_id)
                                            else onOpenInfo(item.info_id)
                                        },
                                        onCheck = { model.toggleSelect(item.info_id) },
                                    )
                                }
                                when {
                                    // The footer shows at most one item: a spinner while the next
                                    // page loads, or else the end hint once hasMore is false.
                                    state.loadingMore -> item {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(vertical = 16.dp),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            MediaLoadingIndicator(modifier = Modifier.size(24.dp))
                                        }
                                    }
                                    !state.hasMore -> item {
                                        ListEndHint()
                                    }
                                }
                            }
                        }
                        // Same layout as the post list, keyed and selected by company_id and
                        // opening the company page.
                        page == 1 -> {
                            LazyColumn(
                                state = listState,
                                modifier = Modifier.fillMaxSize(),
                            ) {
                                itemsIndexed(
                                    state.companyItems,
                                    key = { _, item -> item.company_id },
                                ) { _, item ->
                                    FavoriteCompanyRow(
                                        item = item,
                                        manageMode = state.manageMode,
                                        selected = item.company_id in state.selectedIds,
                                        onClick = {
                                            if (state.manageMode) model.toggleSelect(item.company_id)
                                            else onOpenCompany(item.company_id)
                                        },
                                        onCheck = { model.toggleSelect(item.company_id) },
                                    )
                                }
                                when {
                                    // Same footer rule as the post list: loadingMore wins over the
                                    // end hint.
                                    state.loadingMore -> item {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(vertical = 16.dp),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            MediaLoadingIndicator(modifier = Modifier.size(24.dp))
                                        }
                                    }
                                    !state.hasMore -> item {
                                        ListEndHint()
                                    }
                                }
                            }
                        }
                        else -> {
                            // Users take the remaining branch, keyed and selected by user_id and
                            // opening the user profile.
                            LazyColumn(
                                state = listState,
                                modifier = Modifier.fillMaxSize(),
                            ) {
                                itemsIndexed(
                                    state.userItems,
                                    key = { _, item -> item.user_id },
                                ) { _, item ->
                                    FavoriteUserRow(
                                        item = item,
                                        manageMode = state.manageMode,
                                        selected = item.user_id in state.selectedIds,
                                        onClick = {
                                            if (state.manageMode) model.toggleSelect(item.user_id)
                                            else onOpenUserProfile(item.user_id)
                                        },
                                        onCheck = { model.toggleSelect(item.user_id) },
                                    )
                                }
                                when {
                                    // Same footer rule as the other two lists.
                                    state.loadingMore -> item {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(vertical = 16.dp),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            MediaLoadingIndicator(modifier = Modifier.size(24.dp))
                                        }
                                    }
                                    !state.hasMore -> item {
                                        ListEndHint()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Keyword field with placeholder and clear button, a search button, and a text toggle for manage
 * mode; typing only updates the keyword, and the search runs only when the search button or the
 * keyboard's search action is used.
 */
@Composable
private fun FavoriteSearchRow(
    keyword: String,
    manageMode: Boolean,
    onKeywordChange: (String) -> Unit,
    onClear: () -> Unit,
    onSearch: () -> Unit,
    onManageToggle: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on onSearch as well, so a new search callback is picked up; the keyboard is closed
    // before the search runs so the results are not hidden behind it.
    val onSubmitSearch = remember(focusManager, keyboardController, onSearch) {
        {
            focusManager.clearFocus()
            keyboardController?.hide()
            onSearch()
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .padding(top = 4.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The field takes the row's remaining width after the fixed-width search button and the
        // manage text.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(34.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(InputBg)
                .border(1.dp, InputBorder, RoundedCornerShape(6.dp))
                .padding(start = 9.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The IME action is set to Search so the keyboard's action key runs the same
            // onSubmitSearch as the button.
            BasicTextField(
                value = keyword,
                onValueChange = onKeywordChange,
                modifier = Modifier.weight(1f),
                singleLine = true,
                textStyle = TextStyle(color = Color(0xFF1F2937), fontSize = 13.sp),
                cursorBrush = SolidColor(ThemeGreen),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = { onSubmitSearch() },
                ),
                decorationBox = { inner ->
                    if (keyword.isEmpty()) {
                        // The placeholder is drawn only while the keyword is empty and sits under
                        // inner(), so the cursor still shows over it.
                        Text(
                            text = "请输入关键词",
                            color = Color(0xFF94A3B8),
                            fontSize = 13.sp,
                        )
                    }
                    inner()
                },
            )
            // The clear button is shown only when there is text to clear.
            SearchKeywordClearButton(
                keyword.isNotEmpty(),
                onClear,
                Modifier.padding(start = 4.dp),
            )
        }
        Box(
            modifier = Modifier
                .width(48.dp)
                .height(34.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(ThemeGreen)
                .clickable(onClick = onSubmitSearch),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "搜索",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The label switches with manageMode; the same callback enters and leaves manage mode.
        Text(
            text = if (manageMode) "退出管理" else "管理",
            modifier = Modifier
                .clickable(onClick = onManageToggle)
                .padding(start = 2.dp),
            color = ThemeGreen,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Maps a post favorite to a list row with its price as a red subtitle and a play overlay when the
 * cover comes from a video.
 */
@Composable
internal fun FavoriteInfoRow(
    item: FavoriteInfoItem,
    topPadding: Dp = 6.dp,
    manageMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onCheck: () -> Unit,
) {
    // A blank title falls back to a bracketed tag chosen by info_type: 1 selects one label and
    // every other value the other.
    val title = item.title.trim().ifBlank {
        if (item.info_type == 1) "【求购】" else "【供应】"
    }
    // The footer time tries the favorite time, then the post's update time, then "--"; for example
    // a null favor_created_at and an all-space updated_at both trim to empty, so "--" is shown.
    val meta = (item.favor_created_at?.trim().orEmpty())
        .ifBlank { item.updated_at?.trim().orEmpty() }
        .ifBlank { "--" }
    // listPriceText builds the subtitle from both price bounds.
    val price = listPriceText(item.price_min, item.price_max)
    // firstStaticCoverUrl and listCoverShowsPlay read the same two fields, so the cover and the
    // play overlay are based on the same source.
    FavoriteListRow(
        coverUrl = firstStaticCoverUrl(item.cover_url, item.video_cover_urls),
        title = title,
        subtitle = price,
        topPadding = topPadding,
        manageMode = manageMode,
        selected = selected,
        onClick = onClick,
        onCheck = onCheck,
        footerText = "收藏于：$meta",
        subtitleColor = Color(0xFFE53935),
        showVideoOverlay = listCoverShowsPlay(item.cover_url, item.video_cover_urls),
    )
}

/**
 * Maps a company favorite to a row with its trimmed address as subtitle; an empty address switches
 * the row to the two-line layout.
 */
@Composable
internal fun FavoriteCompanyRow(
    item: FavoriteCompanyItem,
    topPadding: Dp = 6.dp,
    manageMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onCheck: () -> Unit,
) {
    val context = LocalContext.current
    val subtitle = item.address?.trim().orEmpty()
    // The favorite time is trimmed and replaced by "--" when missing or blank.
    val fav = item.favor_created_at?.trim().orEmpty().ifBlank { "--" }
    // resolveCompanyCoverUrl is given the composition's Context together with the stored cover
    // URL.
    FavoriteListRow(
        coverUrl = resolveCompanyCoverUrl(context, item.cover_url),
        title = item.company_name.trim().ifBlank { "企业" },
        subtitle = subtitle,
        topPadding = topPadding,
        manageMode = manageMode,
        selected = selected,
        onClick = onClick,
        onCheck = onCheck,
        footerText = "收藏于：$fav",
    )
}

/**
 * Maps a user favorite to a row with a round avatar, no subtitle and the favorite time as footer.
 */
@Composable
internal fun FavoriteUserRow(
    item: FavoriteUserItem,
    topPadding: Dp = 6.dp,
    manageMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onCheck: () -> Unit,
) {
    val fav = item.favor_created_at?.trim().orEmpty().ifBlank { "--" }
    FavoriteListRow(
        coverUrl = item.avatar?.let { resolveMediaUrl(it) },
        title = item.username.trim().ifBlank { "用户" },
        subtitle = "",
        topPadding = topPadding,
        manageMode = manageMode,
        selected = selected,
        onClick = onClick,
        onCheck = onCheck,
        footerText = "收藏于：$fav",
        circleCover = true,
    )
}

/**
 * Shared row layout for all three favorite types: an optional check circle, a fixed-size cover,
 * then title, optional subtitle and optional footer in a column the height of the cover.
 */
@Composable
private fun FavoriteListRow(
    coverUrl: String?,
    title: String,
    subtitle: String,
    topPadding: Dp = 6.dp,
    manageMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onCheck: () -> Unit,
    footerText: String = "",
    subtitleColor: Color = SubText,
    showVideoOverlay: Boolean = false,
    circleCover: Boolean = false,
) {
    // The top padding is applied before the white background and the click area, so the gap
    // between rows shows the page color and taps in it do nothing; the 8dp inner padding is inside
    // the click area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topPadding)
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (manageMode) {
            // The 24dp top offset centers the 20dp radio against the 68dp cover: (68 - 20) / 2 =
            // 24. This box handles its own clicks, so taps on it call onCheck; taps elsewhere on
            // the row call onClick.
            Box(
                modifier = Modifier
                    .padding(top = 24.dp)
                    .width(28.dp)
                    .clickable(onClick = onCheck),
                contentAlignment = Alignment.Center,
            ) {
                SelectRadio(selected = selected)
            }
        }
        // The shape is clipped after the size is set, so a circle cover is exactly 68dp across.
        MediaCover(
            coverUrl,
            Modifier
                .size(FavoriteCoverSize)
                .clip(if (circleCover) CircleShape else RoundedCornerShape(5.dp)),
            true,
            true,
            isVideo = showVideoOverlay,
        )
        // With a subtitle, SpaceBetween spreads title, subtitle and footer over the 68dp height;
        // without one, spacedBy(6.dp) keeps title and footer together at the top instead of
        // pushing the footer to the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .height(FavoriteCoverSize),
            verticalArrangement = if (subtitle.isBlank()) Arrangement.spacedBy(6.dp) else Arrangement.SpaceBetween,
        ) {
            // Every line is limited to one line with an ellipsis, so long text cannot push the
            // column past the cover's height.
            Text(
                text = title,
                fontSize = 16.sp,
                color = Color(0xFF222222),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 20.sp,
            )
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    fontSize = 14.sp,
                    color = subtitleColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 18.sp,
                )
            }
            if (footerText.isNotBlank()) {
                Text(
                    text = footerText,
                    fontSize = 13.sp,
                    color = SubText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}

/**
 * Round check mark; RoundedCornerShape(50) uses a percent radius, so the box is drawn as a circle.
 * compact makes it 18dp instead of 20dp for the dock.
 */
@Composable
private fun SelectRadio(selected: Boolean, compact: Boolean = false) {
    val size = if (compact) 18.dp else 20.dp
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(50))
            .background(if (selected) ThemeGreen else Color.White)
            .border(1.dp, if (selected) ThemeGreen else Color(0xFFC8CCD4), RoundedCornerShape(50)),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Text(
                text = "×",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Bottom bar shown in manage mode with select-all, the selected count and the batch unfavorite
 * button.
 */
@Composable
private fun ManageDock(
    allSelected: Boolean,
    count: Int,
    submitting: Boolean,
    onSelectAll: () -> Unit,
    onUnfavorite: () -> Unit,
) {
    // navigationBarsPadding keeps the dock above the system navigation bar because this bar is
    // drawn at the bottom edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The whole radio-and-label row is the click target for select-all, not only the
            // circle.
            Row(
                modifier = Modifier.clickable(onClick = onSelectAll),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SelectRadio(selected = allSelected, compact = true)
                Text(text = "全选", fontSize = 14.sp, color = Color(0xFF222222))
            }
            Text(text = "已选$count 项", fontSize = 14.sp, color = Color(0xFF666666))
        }
        Spacer(modifier = Modifier.height(8.dp))
        // The button is clickable only when at least one item is selected and no request is
        // running; in every other case it is drawn at 45% alpha to look disabled.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (count > 0 && !submitting) ThemeGreen else ThemeGreen.copy(alpha = 0.45f))
                .clickable(enabled = count > 0 && !submitting, onClick = onUnfavorite),
            contentAlignment = Alignment.Center,
        ) {
            // While a request runs, the label is replaced by a small white spinner, and the click
            // is already disabled by the enabled flag above.
            if (submitting) {
                CircularProgressIndicator(
                    color = Color.White,
                    modifier = Modifier.size(22.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Text(
                    text = "取消收藏",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** 列表底部加载更多时的小号转圈 */
@Composable
private fun MediaLoadingIndicator(modifier: Modifier = Modifier) {
    CircularProgressIndicator(modifier = modifier, color = ThemeGreen, strokeWidth = 2.dp)
}

/** 列表已到底的提示 */
@Composable
private fun ListEndHint() {
    Text(
        text = "没有更多了",
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        color = Color(0xFF888888),
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}
