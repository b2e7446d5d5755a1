/*
 * Renders the user's bill list as a three-tab screen (all, income, expense) backed by
 * BillListViewModel. The selected tab yields a direction key, and that key is passed to every
 * view-model call. Loading happens when the direction changes and again each time the screen
 * resumes. Paging is triggered from the list's end through collectLoadMoreAtEnd. The flat item
 * list is regrouped into month headers plus rows by buildBillEntries, using the view model's
 * monthly totals. The small formatting helpers below cut fixed-position slices out of the
 * occurred_at string, so they assume it starts with a year-month-day date.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.data.api.UserBillItem
import com.telrelia.app.data.api.UserBillMonthSummary
import com.telrelia.app.media.firstStaticCoverUrl
import com.telrelia.app.ui.components.ListEmptyStatusText
import com.telrelia.app.ui.components.ListErrorStatusText
import com.telrelia.app.ui.components.MediaCover
import com.telrelia.app.ui.components.MineSubPageTopBar
import com.telrelia.app.ui.components.collectLoadMoreAtEnd
import com.telrelia.app.ui.components.waterfallListFooter

private val PageBg = Color(0xFFF5F6F8)
private val IncomeGreen = Color(0xFF11B658)
private val ExpenseColor = Color(0xFF1D232F)

/**
 * BillTabs and BillTabKeys are matched by index, so both lists must keep the same order and
 * length.
 */
private val BillTabs = listOf("全部", "收入", "支出")
private val BillTabKeys = listOf("all", "in", "out")

@Composable
fun BillListScreen(
    onBack: () -> Unit,
    onOpenOrder: (Long) -> Unit,
    model: BillListViewModel = viewModel(),
) {
    // rememberSaveable keeps the chosen tab across configuration changes and process restore;
    // getOrElse falls back to "all" if the saved index is out of range.
    var tabIndex by rememberSaveable { mutableIntStateOf(0) }
    val direction = BillTabKeys.getOrElse(tabIndex) { "all" }
    val listState = rememberLazyListState()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Runs on the first composition and on every tab switch. The list jumps back to the top only
    // when loadIfStale reports true, so returning to a tab whose data is kept leaves its scroll
    // position alone.
    LaunchedEffect(direction) {
        if (model.loadIfStale(direction)) {
            listState.scrollToItem(0)
        }
    }
    // repeatOnLifecycle restarts this block each time the screen reaches RESUMED, for example when
    // coming back from an order detail page. The effect is keyed by direction, so the running
    // observer always uses the current tab. Its result is ignored, so a resume never scrolls the
    // list.
    LaunchedEffect(lifecycleOwner, direction) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            model.loadIfStale(direction)
        }
    }

    // The month grouping is rebuilt only when the items, the month summaries or the direction
    // change, not on every recomposition.
    val entries = remember(model.items, model.months, direction) {
        buildBillEntries(model.items, model.months, direction)
    }
    // Only its fund_id is used, to build the load-more reset key below.
    val lastItem = model.items.lastOrNull()
    // The key changes with the tab and the last loaded item, so the end-of-list trigger re-arms after each page.
    listState.collectLoadMoreAtEnd(
        enabled = model.items.isNotEmpty() && model.hasMore,
        loadingMore = model.loadingMore,
        triggerKey = "$direction|${lastItem?.fund_id}",
        rearmOnKeyChange = true,
    ) {
        model.loadMore(direction)
    }

    Scaffold(
        containerColor = PageBg,
        topBar = {
            Column(modifier = Modifier.background(Color.White)) {
                MineSubPageTopBar("账单管理", onBack)
                BillTabStrip(
                    tabIndex = tabIndex.coerceIn(0, BillTabs.lastIndex),
                    onSelect = { tabIndex = it },
                )
            }
        },
    ) { padding ->
        when {
            // The order of these branches matters. The spinner, the error and the empty text
            // replace the content only while no items exist. Once rows are shown, a later loading
            // or error state leaves the list visible and only the footer changes.
            model.loading && model.items.isEmpty() -> {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            // The !! is covered by the null check in this same condition.
            model.error != null && model.items.isEmpty() -> {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    ListErrorStatusText(model.error!!)
                }
            }
            // The message depends on the tab: "in" and "out" get their own wording, and anything
            // else gets the general one.
            model.items.isEmpty() -> {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    ListEmptyStatusText(
                        when (direction) {
                            "in" -> "暂无收入"
                            "out" -> "暂无支出"
                            else -> "暂无账单"
                        },
                    )
                }
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    state = listState,
                    contentPadding = PaddingValues(bottom = 12.dp),
                ) {
                    // Month headers and bill rows share one lazy list. Each takes its key from
                    // entry.key, so keys must stay unique across both kinds of entry.
                    items(items = entries, key = { it.key }) { entry ->
                        when (entry) {
                            is BillListEntry.Month -> BillMonthHeader(entry)
                            is BillListEntry.Item -> BillRow(
                                item = entry.item,
                                onClick = { onOpenOrder(entry.item.orderKey()) },
                            )
                        }
                    }
                    // The footer gets the same loading and hasMore flags that drive paging, so it
                    // can show either a loading indicator or an end-of-list state.
                    waterfallListFooter(model.loadingMore, model.hasMore, model.items.isNotEmpty())
                }
            }
        }
    }
}

@Composable
private fun BillTabStrip(tabIndex: Int, onSelect: (Int) -> Unit) {
    // Each tab takes weight 1f, so the three labels split the width evenly.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        BillTabs.forEachIndexed { index, label ->
            val selected = index == tabIndex
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable { onSelect(index) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    label,
                    color = if (selected) IncomeGreen else Color(0xFF666666),
                    fontSize = 15.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
                Spacer(Modifier.height(4.dp))
                // The underline is always laid out and only turns transparent when the tab is not
                // selected, so the label height does not shift between tabs.
                Box(
                    modifier = Modifier
                        .width(18.dp)
                        .height(3.dp)
                        .clip(RoundedCornerShape(1.5.dp))
                        .background(if (selected) IncomeGreen else Color.Transparent),
                )
            }
        }
    }
}

// Inserts a month header (with that month's totals) before the first item of each month.
private fun buildBillEntries(
    items: List<UserBillItem>,
    months: List<UserBillMonthSummary>,
    direction: String,
): List<BillListEntry> {
    // Totals are looked up by the same yyyy-MM string that billYearMonth returns. A month with no
    // summary shows 0.0 for both income and expense.
    val monthMap = months.associateBy { it.year_month }
    val entries = mutableListOf<BillListEntry>()
    // Headers are emitted only when the month differs from the previous item's month. Items must
    // therefore arrive grouped by month: if a month shows up again after another one, it gets a
    // second header.
    var lastMonth = ""
    for (item in items) {
        val ym = billYearMonth(item.occurred_at)
        // An item with a blank month adds no header and falls under the previous month's header,
        // or under no header if it comes first.
        if (ym.isNotBlank() && ym != lastMonth) {
            lastMonth = ym
            val summary = monthMap[ym]
            entries.add(
                BillListEntry.Month(
                    ym,
                    formatBillMonthTitle(ym),
                    formatBillMonthSummary(
                        income = summary?.income ?: 0.0,
                        expense = summary?.expense ?: 0.0,
                        direction = direction,
                    ),
                ),
            )
        }
        entries.add(BillListEntry.Item(item))
    }
    return entries
}

/**
 * "in" shows only the income total and "out" shows only the expense total. Any other direction
 * shows both, separated by two spaces.
 */
fun formatBillMonthSummary(income: Double, expense: Double, direction: String): String {
    return when (direction) {
        "in" -> "收入¥${formatOrderMoney(income)}"
        "out" -> "支出¥${formatOrderMoney(expense)}"
        else -> "收入¥${formatOrderMoney(income)}  支出¥${formatOrderMoney(expense)}"
    }
}

/**
 * Takes the first seven characters of the trimmed timestamp, so a value shaped like yyyy-MM-dd…
 * yields yyyy-MM. Null or strings shorter than seven characters give "", which stops
 * buildBillEntries from adding a header.
 */
fun billYearMonth(occurredAt: String?): String {
    val raw = occurredAt?.trim().orEmpty()
    if (raw.length >= 7) return raw.take(7)
    return ""
}

/**
 * The month part loses its leading zeros, so "03" becomes "3" and "10" stays "10". If nothing is
 * left, as with "00", the original part is kept. Input without a '-' is returned unchanged.
 */
fun formatBillMonthTitle(yearMonth: String): String {
    val parts = yearMonth.split('-')
    if (parts.size < 2) return yearMonth
    val year = parts[0]
    val month = parts[1].trimStart('0').ifBlank { parts[1] }
    return "${year}年${month}月"
}

/**
 * After 'T' becomes a space, characters 5 to 15 of a yyyy-MM-dd HH:mm… value give MM-dd HH:mm.
 * Shorter input is returned as originally passed, untrimmed and without the 'T' replacement, and
 * null becomes "".
 */
fun formatBillTime(occurredAt: String?): String {
    val raw = occurredAt?.trim().orEmpty().replace('T', ' ')
    if (raw.length >= 16) return raw.substring(5, 16)
    return occurredAt.orEmpty()
}

@Composable
internal fun BillMonthHeader(month: BillListEntry.Month) {
    // The header uses the page background rather than white, so it reads as a separator between
    // the white row groups.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PageBg)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            month.title,
            modifier = Modifier.weight(1f),
            color = Color(0xFF1D232F),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            month.summary,
            color = Color(0xFF999999),
            fontSize = 12.sp,
        )
    }
}

@Composable
internal fun BillRow(item: UserBillItem, onClick: () -> Unit) {
    // Only the direction "in" counts as income. Every other value, including unknown ones, is
    // shown with a minus sign in the expense color.
    val isIncome = item.direction == "in"
    val amountSign = if (isIncome) "+" else "-"
    // A null second argument is passed to firstStaticCoverUrl. A null or blank result switches the
    // thumbnail to the text placeholder below.
    val cover = firstStaticCoverUrl(item.cover_url, null)

    Column(modifier = Modifier.background(Color.White)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF0F0F0)),
                contentAlignment = Alignment.Center,
            ) {
                if (!cover.isNullOrBlank()) {
                    MediaCover(cover, Modifier.fillMaxSize(), false)
                } else {
                    // The placeholder shows the first character of type_text, or "账" when
                    // type_text is blank.
                    Text(
                        item.type_text.take(1).ifBlank { "账" },
                        color = Color(0xFF888888),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank title falls back to "订单交易", so the row never shows an empty title.
                Text(
                    item.title.ifBlank { "订单交易" },
                    color = Color(0xFF1D232F),
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
                // Blank parts are left out before joining, so a row with only a type or only a
                // time shows no stray " · " separator.
                Text(
                    listOfNotNull(
                        item.type_text.takeIf { it.isNotBlank() },
                        formatBillTime(item.occurred_at).takeIf { it.isNotBlank() },
                    ).joinToString(" · "),
                    color = Color(0xFF999999),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    amountSign + "¥" + formatOrderMoney(item.amount),
                    color = if (isIncome) IncomeGreen else ExpenseColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The status line and its spacer are omitted together when status_text is blank,
                // which keeps the amount vertically centred.
                if (item.status_text.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        item.status_text,
                        color = Color(0xFFBBBBBB),
                        fontSize = 11.sp,
                    )
                }
            }
        }
        // The 76.dp inset equals 16 padding plus the 48 thumbnail plus the 12 spacer, so the
        // divider starts under the title column.
        HorizontalDivider(
            modifier = Modifier.padding(start = 76.dp),
            thickness = 0.5.dp,
            color = Color(0xFFF0F0F0),
        )
    }
}
