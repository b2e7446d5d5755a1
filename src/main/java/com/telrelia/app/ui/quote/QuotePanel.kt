/*
 * Renders the quote list as a full-height column: a tab strip of grids, then a pull-to-refresh,
 * vertically scrolling table whose rows come from QuoteViewModel's state flow. All data flows one
 * way from vm.state into the UI, and user actions go back through the view model (selectGrid,
 * refresh, loadMore, switchGridByStep) or out through the caller's callbacks. Horizontal swipes
 * first move between grids inside the panel and are only handed to the host once the view model
 * reports it could not step further. The private helpers at the end turn nullable numbers and raw
 * date strings into display text and pick colors by the sign of zde.
 */
package com.telrelia.app.ui.quote

import androidx.compose.foundation.ScrollState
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.ui.components.HomeLoadingBars
import com.telrelia.app.ui.components.HorizontalCategoryTabStrip
import com.telrelia.app.ui.components.ListEmptyStatusText
import com.telrelia.app.ui.home.detectHomeMainTabSwipe

@Composable
fun QuotePanel(
    modifier: Modifier = Modifier,
    listScrollState: ScrollState,
    onItemClick: (priceFuturesId: Int) -> Unit = {},
    onSwipeNext: () -> Unit = {},
    onSwipePrev: () -> Unit = {},
    canSwipeNext: () -> Boolean = { false },
    canSwipePrev: () -> Boolean = { false },
    vm: QuoteViewModel = viewModel(),
) {
    val uiState by vm.state.collectAsState()

    // Keyed on Unit, so the view event and ensureLoaded run once when the panel enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        BehaviorTracker.track("quote_panel_view")
        vm.ensureLoaded()
    }
    // Keyed on activeGridId, so every grid change resets the shared scroll state to the top. This
    // also runs once on first composition.
    LaunchedEffect(uiState.activeGridId) {
        listScrollState.scrollTo(0)
    }

    val gridTabs = uiState.grids.map { it.name }
    // indexOfFirst gives -1 when activeGridId matches no grid, for example before a grid is
    // chosen. Coercing to 0 then highlights the first tab instead of passing a negative index.
    val selectedIndex = uiState.grids.indexOfFirst { it.id == uiState.activeGridId }
        .coerceAtLeast(0)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF5F6F8))
    ) {
        // The tab strip is left out entirely while there are no grids, so the list starts right
        // under the panel's top edge.
        if (gridTabs.isNotEmpty()) {
            HorizontalCategoryTabStrip(
                tabs = gridTabs,
                selectedIndex = selectedIndex,
                onTabClick = { index ->
                    uiState.grids.getOrNull(index)?.let(vm::selectGrid)
                },
                itemCount = uiState.activeGridId,
            )
        }

        val pullState = rememberPullToRefreshState()
        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = vm::refresh,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(Color.White)
                .detectHomeMainTabSwipe(
                    enabled = true,
                    onSwipeNext = {
                        if (!vm.switchGridByStep(1) && canSwipeNext()) {
                            onSwipeNext()
                        }
                    },
                    onSwipePrev = {
                        if (!vm.switchGridByStep(-1) && canSwipePrev()) {
                            onSwipePrev()
                        }
                    },
                    true,
                ),
            state = pullState,
            indicator = {
                PullToRefreshDefaults.Indicator(
                    state = pullState,
                    isRefreshing = uiState.isRefreshing,
                    modifier = Modifier.align(Alignment.TopCenter),
                    containerColor = Color.White,
                    color = MaterialTheme.colorScheme.primary,
                )
            },
            content = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(listScrollState),
                ) {
                    // The header weights 1.2, 1 and 0.8 match the weights of the name, price and
                    // date cells in each item row below, so the header labels line up with their
                    // columns.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFF7F8FA))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Text(
                            text = "品名",
                            modifier = Modifier.weight(1.2f),
                            color = Color(0xFF999999),
                            fontSize = 12.sp,
                        )
                        Text(
                            text = "价格/涨跌",
                            modifier = Modifier.weight(1f),
                            color = Color(0xFF999999),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        )
                        Text(
                            text = "日期",
                            modifier = Modifier.weight(0.8f),
                            color = Color(0xFF999999),
                            fontSize = 12.sp,
                            textAlign = TextAlign.End,
                        )
                    }

                when {
                    // The loading bars appear only while nothing is shown yet. If groups already
                    // exist, a reload keeps them on screen instead of blanking the list.
                    uiState.isLoading && uiState.groups.isEmpty() -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(240.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            HomeLoadingBars()
                        }
                    }
                    // Reached when loading is false and there are no groups, so the empty text
                    // never shows during the first load.
                    uiState.groups.isEmpty() -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(120.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            ListEmptyStatusText("暂无行情")
                        }
                    }
                    else -> {
                        // Each group gets a bold title row followed by its items. Groups and items
                        // keep the order they have in the state.
                        uiState.groups.forEach { group ->
                            Text(
                                text = group.sc_name,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(Color.White)
                                    .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 6.dp),
                                color = Color(0xFF1F2937),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            group.list.forEach { item ->
                                val clickable = item.price_futures_id > 0
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(Color.White)
                                        .clickable(enabled = clickable) {
                                            // The history-open event is tracked before the
                                            // callback runs, tagged with the item id and this
                                            // panel as its source.
                                            BehaviorTracker.track(
                                                "quote_history_open",
                                                mapOf("price_futures_id" to item.price_futures_id, "source" to "quote"),
                                            )
                                            onItemClick(item.price_futures_id)
                                        }
                                        .padding(horizontal = 12.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        text = item.name,
                                        modifier = Modifier.weight(1.2f),
                                        color = Color(0xFF333333),
                                        fontSize = 14.sp,
                                    )
                                    QuotePriceCell(
                                        price = formatPrice(item.p),
                                        zde = item.zde,
                                        modifier = Modifier.weight(1f),
                                    )
                                    Text(
                                        text = formatItemDate(item.created_at),
                                        modifier = Modifier.weight(0.8f),
                                        color = Color(0xFF666666),
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.End,
                                    )
                                }
                            }
                        }
                        // The footer appears only while the state reports more pages. Its click is
                        // disabled during loadingMore, so repeated taps cannot start a second
                        // loadMore while one is in flight.
                        if (uiState.hasMore) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = !uiState.loadingMore) { vm.loadMore() }
                                    .padding(12.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (uiState.loadingMore) {
                                    CircularProgressIndicator(modifier = Modifier.height(24.dp))
                                } else {
                                    Text("加载更多", color = MaterialTheme.colorScheme.primary)
                                }
                            }
                        }
                    }
                }
                }
            },
        )
    }
}

/**
 * Shows the formatted price next to a small badge for zde. The badge's text, text color and
 * background all come from the same sign test, so they always agree.
 */
@Composable
private fun QuotePriceCell(price: String, zde: Double?, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = price,
            color = Color(0xFF1F2937),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = formatZde(zde),
            modifier = Modifier
                .background(zdeBackground(zde), RoundedCornerShape(3.dp))
                .padding(horizontal = 5.dp, vertical = 2.dp),
            color = zdeColor(zde),
            fontSize = 11.sp,
        )
    }
}

/**
 * A null price shows as "--". A whole value drops its decimals, so 12.0 becomes "12", and anything
 * else is rounded to two places, so 12.345 becomes "12.35".
 */
private fun formatPrice(p: Double?): String {
    val value = p ?: return "--"
    return if (value == value.toLong().toDouble()) {
        value.toLong().toString()
    } else {
        String.format("%.2f", value)
    }
}

private fun formatZde(zde: Double?): String {
    // Null, NaN and infinite values all collapse to "0", the same text as an exact zero.
    val value = zde?.takeIf { it.isFinite() } ?: return "0"
    return when {
        // Only positive values get an explicit plus sign, so 1.5 shows as "+1.50". Negative values
        // already carry their minus from formatNumber, so -2.0 shows as "-2".
        value > 0.0 -> "+${formatNumber(value)}"
        value < 0.0 -> formatNumber(value)
        else -> "0"
    }
}

/**
 * Same whole-number test as formatPrice: if converting to Long and back gives the same value, it
 * is printed without decimals. Otherwise it is printed with two decimals.
 */
private fun formatNumber(v: Double): String {
    val long = v.toLong()
    return if (v == long.toDouble()) long.toString() else String.format("%.2f", v)
}

private fun formatItemDate(raw: String): String {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return ""
    // Matches a leading four-digit year, captures the MM-DD part, and optionally captures HH:MM
    // after whitespace. The year and any seconds are dropped, so "YYYY-MM-DD HH:MM:SS" becomes
    // "MM-DD HH:MM".
    val match = Regex("""^\d{4}-(\d{2}-\d{2})(?:\s+(\d{2}:\d{2}))?""").find(trimmed)
    if (match != null) {
        val date = match.groupValues[1]
        // When the optional time group did not take part in the match, its group value is empty,
        // so only the MM-DD part is returned.
        val time = match.groupValues.getOrNull(2).orEmpty()
        return if (time.isNotBlank()) "$date $time" else date
    }
    // For text the pattern rejects, a dash in the fifth position still strips the first five
    // characters, the assumed year and its dash. Any other string is returned trimmed and
    // otherwise unchanged.
    return if (trimmed.length > 5 && trimmed[4] == '-') trimmed.drop(5) else trimmed
}

/**
 * Null, non-finite and zero values share one neutral color. Positive and negative values each get
 * their own color, matching the sign cases in formatZde.
 */
private fun zdeColor(zde: Double?): Color = when {
    zde == null || !zde.isFinite() -> Color(0xFF666666)
    zde > 0.0 -> Color(0xFFE54D42)
    zde < 0.0 -> Color(0xFF42B983)
    else -> Color(0xFF666666)
}

/**
 * Uses the same case split as zdeColor, so each badge background pairs with its text color.
 */
private fun zdeBackground(zde: Double?): Color = when {
    zde == null || !zde.isFinite() -> Color(0xFFF0F0F0)
    zde > 0.0 -> Color(0xFFFDECEA)
    zde < 0.0 -> Color(0xFFEAF9F2)
    else -> Color(0xFFF0F0F0)
}
