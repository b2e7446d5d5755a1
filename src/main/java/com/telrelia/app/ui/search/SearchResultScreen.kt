/*
 * Shows search results for one query: the shared search header, a row of result tabs with the city
 * filter, and a list whose body follows the selected category. The All tab groups supply/demand,
 * companies and quotes into sections; each other tab lists one kind and pages from its own cursor
 * through collectLoadMoreAtEnd. All data comes from SearchResultViewModel's state; a new search,
 * a tab switch and paging all go back through the view model. The row composables at the end draw
 * a company and a quote result.
 */
package com.telrelia.app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.data.api.CompanyListItem
import com.telrelia.app.data.api.QuoteListItem
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.ListEmptyStatusText
import com.telrelia.app.ui.components.ListErrorStatusText
import com.telrelia.app.ui.components.MediaCover
import com.telrelia.app.ui.components.WaterfallFeed
import com.telrelia.app.ui.components.collectLoadMoreAtEnd
import com.telrelia.app.ui.components.waterfallListFooter

/**
 * The active tab, the spinner and keyword highlights share this green.
 */
private val ResultGreen = Color(0xFF11B658)
private val ResultPageBg = Color(0xFFF5F6F8)

/**
 * viewModel() returns the instance already stored for the current owner, so the factory's q, type,
 * cityCode and cityName only shape the view model the first time it is created.
 */
@Composable
fun SearchResultScreen(
    q: String,
    type: Int,
    onBack: () -> Unit,
    onInfoClick: (Int) -> Unit,
    onCompanyClick: (Int) -> Unit,
    onUserClick: (Int) -> Unit,
    onQuoteClick: (Int) -> Unit,
    onSelectRegion: () -> Unit,
    cityCode: Long? = null,
    cityName: String = "",
    viewModel: SearchResultViewModel = viewModel(
        factory = SearchResultViewModelFactory(q, type, cityCode, cityName),
    ),
) {
    // Every branch below reads this one collected snapshot, so the tabs, the status views and the
    // list all come from the same state.
    val state by viewModel.state.collectAsState()
    // The header field starts from the query and is only handed to the view model on search.
    val keywordState = rememberSaveable { mutableStateOf(q) }
    val listState = rememberLazyListState()
    // Keying remember on the view model and the keyword holder keeps one callback instance while
    // both stay the same, so the header is not handed a new object on each recomposition.
    val onSearch = remember(viewModel, keywordState) { RunSearchAction(viewModel, keywordState) }
    val setSearchType = remember(viewModel) { SearchTypeSetter(viewModel) }

    // The first composition starts the search the view model was created for; a view model that
    // has already answered keeps its results.
    LaunchedEffect(viewModel) {
        // This reads viewModel.state.value rather than the collected snapshot, so it sees the
        // loading flag as it stands when the effect starts.
        if (viewModel.state.value.loading) viewModel.refresh()
    }
    // Each tab and each new query starts from the top of the list.
    LaunchedEffect(state.searchType, state.query) {
        listState.scrollToItem(0)
    }
    val category = state.category
    // Paging is armed only on single-category tabs, only while that category reports more pages,
    // and never during a full load; the current category is passed as the trigger key.
    val hasMore = state.hasMoreFor(category)
    listState.collectLoadMoreAtEnd(
        enabled = !state.isAllTab && hasMore && !state.loading,
        loadingMore = state.loadingMore,
        triggerKey = category,
        onLoadMore = viewModel::loadMore,
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ResultPageBg),
    ) {
        // The header edits keywordState, not state.query, so typing does not fetch anything until
        // onSearch runs. A category picked in the header goes through the same setter as a tab.
        SearchPageHeader(
            onBack = rememberSearchBackHandler(onBack = onBack),
            keyword = keywordState.value,
            onKeywordChange = { keywordState.value = it },
            onSearch = onSearch,
            selectedCategory = category,
            onCategorySelected = { setSearchType(it.routeType) },
            hasCityFilter = state.hasCity,
        )
        SearchBackHandler(onBack = onBack)
        // A blank city name, such as "" or "  ", is shown as 全国.
        SearchResultTabs(
            tabs = SearchCategory.resultTabs(state.hasCity),
            selected = category,
            onSelect = { setSearchType(it.routeType) },
            cityLabel = state.cityName.ifBlank { "全国" },
            onSelectRegion = onSelectRegion,
        )
        // The order of the branches matters. A load that runs while the category already has items
        // keeps the list on screen, and an error replaces the list only when there is nothing to
        // show; for example, a failed refresh over ten company rows still shows the rows.
        when {
            state.loading && !state.hasItemsForCurrentCategory -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = ResultGreen)
                }
            }
            state.error != null && !state.hasItemsForCurrentCategory -> {
                // A tap anywhere on the error view retries with refresh.
                Box(
                    Modifier
                        .fillMaxSize()
                        .clickable { viewModel.refresh() },
                    contentAlignment = Alignment.Center,
                ) {
                    ListErrorStatusText(state.error.orEmpty())
                }
            }
            // Reached only when the category is not loading, has no error and has no items.
            !state.hasItemsForCurrentCategory -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    ListEmptyStatusText("暂无相关结果")
                }
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                ) {
                    // The All tab draws sections in the order given by allSectionOrder. A section
                    // with no items gets neither a title nor rows, and its 更多 link switches to
                    // that section's own tab.
                    if (state.isAllTab) {
                        SearchCategory.allSectionOrder(state.hasCity).forEach { section ->
                            when (section) {
                                SearchCategory.SupplyDemand -> if (state.infoItems.isNotEmpty()) {
                                    sectionTitle(section, onMore = { setSearchType(section.routeType) })
                                    infoResults(state.infoItems, onInfoClick, onCompanyClick, onUserClick)
                                }
                                SearchCategory.Company -> if (state.companyItems.isNotEmpty()) {
                                    sectionTitle(section, onMore = { setSearchType(section.routeType) })
                                    companyResults(state.companyItems, onCompanyClick)
                                }
                                SearchCategory.Quote -> if (state.quoteItems.isNotEmpty()) {
                                    sectionTitle(section, onMore = { setSearchType(section.routeType) })
                                    quoteResults(state.quoteItems, onQuoteClick)
                                }
                                SearchCategory.All -> Unit
                            }
                        }
                    } else {
                        // A single tab lists one kind only, and it is the only place a paging
                        // footer is added.
                        when (category) {
                            SearchCategory.SupplyDemand ->
                                infoResults(state.infoItems, onInfoClick, onCompanyClick, onUserClick)
                            SearchCategory.Company -> companyResults(state.companyItems, onCompanyClick)
                            SearchCategory.Quote -> quoteResults(state.quoteItems, onQuoteClick)
                            SearchCategory.All -> Unit
                        }
                        // The footer is told whether more pages exist for this category and
                        // whether a page is loading now.
                        waterfallListFooter(
                            loadingMore = state.loadingMore,
                            hasMore = hasMore,
                            hasItems = state.hasItemsForCurrentCategory,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Blank text asks for a keyword; anything else becomes the view model's new query.
 */
internal fun runSearch(vm: SearchResultViewModel, keywordState: MutableState<String>) {
    // Trimming comes first, so "  steel " is searched as "steel", and the trimmed text is written
    // back so the field shows exactly what was sent. Whitespace-only input shows the toast and
    // leaves the query unchanged.
    val keyword = keywordState.value.trim()
    if (keyword.isBlank()) {
        AppToast.show("请输入关键词")
        return
    }
    keywordState.value = keyword
    vm.search(keyword)
}

@Composable
private fun SearchResultTabs(
    tabs: List<SearchCategory>,
    selected: SearchCategory,
    onSelect: (SearchCategory) -> Unit,
    cityLabel: String,
    onSelectRegion: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tabs.forEach { tab ->
            val active = tab == selected
            Column(
                modifier = Modifier
                    .clickable { onSelect(tab) }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = tab.resultTabLabel,
                    color = if (active) ResultGreen else Color(0xFF333333),
                    fontSize = 15.sp,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                )
                Spacer(Modifier.height(4.dp))
                Box(
                    Modifier
                        .width(18.dp)
                        .height(3.dp)
                        .background(if (active) ResultGreen else Color.Transparent, RoundedCornerShape(1.5.dp)),
                )
            }
        }
        // The weighted spacer pushes the city selector to the far right of the row.
        Spacer(Modifier.weight(1f))
        Text(
            text = "$cityLabel ▾",
            modifier = Modifier
                .clickable(onClick = onSelectRegion)
                .padding(horizontal = 8.dp, vertical = 8.dp),
            color = Color(0xFF333333),
            fontSize = 14.sp,
            maxLines = 1,
        )
    }
}

private fun LazyListScope.sectionTitle(section: SearchCategory, onMore: () -> Unit) {
    // The key is built from the section name, so each section title has its own stable identity in
    // the lazy list.
    item(key = "section_${section.name}") {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = section.resultTabLabel,
                modifier = Modifier.weight(1f),
                color = Color(0xFF1F2937),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "更多",
                modifier = Modifier.clickable(onClick = onMore),
                color = Color(0xFF999999),
                fontSize = 13.sp,
            )
        }
    }
}

private fun LazyListScope.infoResults(
    items: List<com.telrelia.app.data.api.IndexInformationItem>,
    onInfoClick: (Int) -> Unit,
    onCompanyClick: (Int) -> Unit,
    onUserClick: (Int) -> Unit,
) {
    // The whole supply/demand feed is one lazy item, laid out inside WaterfallFeed rather than as
    // one list row per entry.
    item(key = "info_results") {
        WaterfallFeed(
            items = items,
            onItemClick = onInfoClick,
            onCompanyClick = onCompanyClick,
            onPublisherClick = onUserClick,
            source = "search",
        )
    }
}

private fun LazyListScope.companyResults(items: List<CompanyListItem>, onCompanyClick: (Int) -> Unit) {
    // Each company gets its own row keyed by company_id. LazyColumn requires unique keys, so the
    // list must not repeat a company_id.
    items(
        count = items.size,
        key = CompanyKeyAt({ "company_${it.company_id}" }, items),
        contentType = CompanyContentTypeAt(SearchTypedNullContentType, items),
    ) { index ->
        with(CompanyItemContent(items, onCompanyClick)) { invoke(index) }
    }
}

private fun LazyListScope.quoteResults(items: List<QuoteListItem>, onQuoteClick: (Int) -> Unit) {
    // The column header item goes first, so it sits above the quote rows; each row is keyed by
    // price_futures_id.
    item(key = "quote_header", content = ComposableSingletonsSearchResultScreen.quoteResultHeader)
    items(
        count = items.size,
        key = QuoteKeyAt({ "quote_${it.price_futures_id}" }, items),
        contentType = QuoteContentTypeAt(SearchTypedNullContentType, items),
    ) { index ->
        with(QuoteItemContent(items, onQuoteClick)) { invoke(index) }
    }
}

/**
 * With highlightKeyword, each occurrence of keyword in the company name is drawn in green.
 */
@Composable
internal fun SearchResultCompanyRow(
    item: CompanyListItem,
    highlightKeyword: Boolean,
    onClick: () -> Unit,
    keyword: String = "",
) {
    // A name that is blank after trimming is shown as 企业.
    val name = item.company_name.trim().ifBlank { "企业" }
    // Matches are found case-insensitively and do not overlap, and each piece is cut from the name
    // itself, so the original casing is kept. For example, with the name "Green Steel Steelworks"
    // and the key "steel": the first hit is at 6, so "Green " is appended and "Steel" is drawn
    // green; start moves to 11; the next hit is at 12, giving " " and then "Steel"; start moves to
    // 17, no further hit is found, and "works" is appended.
    val title = buildAnnotatedString {
        val key = keyword.trim()
        // With highlighting off, or a key that is empty after trimming, the name is appended once
        // with no styling.
        if (!highlightKeyword || key.isEmpty()) {
            append(name)
            return@buildAnnotatedString
        }
        var start = 0
        while (start < name.length) {
            val hit = name.indexOf(key, start, ignoreCase = true)
            if (hit < 0) {
                append(name.substring(start))
                break
            }
            append(name.substring(start, hit))
            withStyle(SpanStyle(color = ResultGreen)) { append(name.substring(hit, hit + key.length)) }
            start = hit + key.length
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MediaCover(
            url = resolveMediaUrl(item.cover_url),
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(8.dp)),
            showPlayBadge = false,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = title,
                color = Color(0xFF1F2937),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null or blank address hides the second line entirely.
            val address = item.address?.trim().orEmpty()
            if (address.isNotEmpty()) {
                Text(
                    text = address,
                    color = Color(0xFF999999),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
    // A divider is drawn after every company row.
    HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFF1F1F1))
}

/** 行情结果表头：与行情行的三列对齐 */
@Composable
internal fun SearchQuoteResultHeader() {
    // The weights 1.2, 1 and 0.8 match those in SearchResultQuoteRow, so the headings line up with
    // the row columns.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F8FA))
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text("品名", modifier = Modifier.weight(1.2f), color = Color(0xFF999999), fontSize = 12.sp)
        Text(
            "价格/涨跌",
            modifier = Modifier.weight(1f),
            color = Color(0xFF999999),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
        Text(
            "日期",
            modifier = Modifier.weight(0.8f),
            color = Color(0xFF999999),
            fontSize = 12.sp,
            textAlign = TextAlign.End,
        )
    }
}

@Composable
internal fun SearchResultQuoteRow(item: QuoteListItem, onClick: () -> Unit) {
    // A null, NaN or infinite change counts as 0.0, so it is drawn in grey and printed as "0".
    val zde = item.zde?.takeIf { it.isFinite() } ?: 0.0
    val zdeColor = when {
        // A rise is shown in red and a fall in green.
        zde > 0.0 -> Color(0xFFE54D42)
        zde < 0.0 -> Color(0xFF42B983)
        else -> Color(0xFF666666)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(item.name, modifier = Modifier.weight(1.2f), color = Color(0xFF333333), fontSize = 14.sp)
        Text(
            text = "${quoteNumber(item.p) ?: "--"} ${if (zde > 0.0) "+" else ""}${quoteNumber(zde) ?: "0"}",
            modifier = Modifier.weight(1f),
            color = zdeColor,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Text(
            text = item.created_date.ifBlank { item.created_at }.trim(),
            modifier = Modifier.weight(0.8f),
            color = Color(0xFF666666),
            fontSize = 12.sp,
            textAlign = TextAlign.End,
            maxLines = 1,
        )
    }
}

/** 整数不带小数，其余保留两位 */
private fun quoteNumber(value: Double?): String? {
    // Returning null for missing or non-finite values lets each caller choose its own fallback
    // text.
    val v = value?.takeIf { it.isFinite() } ?: return null
    // Whole values print with no decimals and anything else gets two places, so 5.0 gives "5" and
    // 5.126 gives "5.13". String.format uses the default locale, so the decimal separator follows
    // the device.
    return if (v == v.toLong().toDouble()) v.toLong().toString() else String.format("%.2f", v)
}
