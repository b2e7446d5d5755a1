/*
 * Renders the price history screen for one quote id: a title bar, a line chart of prices,
 * month-range chips, summary stats and a table with one row per entry. QuoteHistoryScreen collects
 * the view model's state and shows one of three things: a full-screen spinner, an error message,
 * or QuoteHistoryContent once detail data exists. Tapping a chip calls selectMonth on the model,
 * whose new state flows back through activeMonths and loading. The chart draws on a Canvas and
 * uses native Paint for axis text. The private Double? and String extensions at the end turn
 * nullable numbers and timestamp strings into display text and colors.
 */
package com.telrelia.app.ui.quote

import android.graphics.Paint
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.data.api.QuoteHistoryData
import com.telrelia.app.data.api.QuoteHistoryItem
import com.telrelia.app.ui.components.ListEmptyStatusText
import com.telrelia.app.ui.components.ListErrorStatusText
import kotlin.math.roundToInt

/**
 * Shared accent colors, reused by the spinners, the chart line and points, the selected chip and
 * the stats background.
 */
private val ThemeGreen = Color(0xFF42B983)
private val ThemeGreenLight = Color(0xFFEAF9F2)

/**
 * The view model is keyed by id, so each quote id gets its own instance within the surrounding
 * ViewModelStoreOwner instead of reusing one created for another id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuoteHistoryScreen(
    id: Int,
    onBack: () -> Unit,
    model: QuoteHistoryViewModel = viewModel(
        key = "quote_history_$id",
        initializer = { QuoteHistoryViewModel(id) },
    ),
) {
    // state is a delegated property, so it cannot be smart-cast; that is why the branches below
    // re-read state.detail with !! and state.error with orEmpty after checking them.
    val state by model.state.collectAsState()
    // Falls back to a fixed title when the detail is missing or its name is blank.
    val title = state.detail?.name?.takeIf { it.isNotBlank() } ?: "行情详情"

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("←") }
                },
            )
        },
    ) { padding ->
        when {
            // The full-screen spinner and error appear only while no detail has been loaded. Once
            // detail exists it stays on screen, a reload shows the inline spinner inside the
            // content, and an error set afterwards is not shown here. If detail is null and
            // neither loading nor error is set, the body stays empty.
            state.loading && state.detail == null -> {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = ThemeGreen)
                }
            }
            state.error != null && state.detail == null -> {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    ListErrorStatusText(state.error.orEmpty())
                }
            }
            state.detail != null -> {
                // remember(model) keeps the same month-selection lambda across recompositions, so
                // QuoteHistoryContent receives an equal callback while the model is unchanged.
                QuoteHistoryContent(
                    data = state.detail!!,
                    activeMonths = state.activeMonths,
                    loading = state.loading,
                    onMonthSelected = remember(model) { { model.selectMonths(it) } },
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                )
            }
        }
    }
}

@Composable
private fun QuoteHistoryContent(
    data: QuoteHistoryData,
    activeMonths: Int,
    loading: Boolean,
    onMonthSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scroll = rememberScrollState()
    // Stat labels follow the selected range: 6 gives the half-year labels, 12 the yearly ones, and
    // 1 or any other value the monthly ones.
    val (highLabel, lowLabel, avgLabel) = when (activeMonths) {
        6 -> Triple("半年最高价", "半年最低价", "半年平均价")
        12 -> Triple("年最高价", "年最低价", "年平均价")
        else -> Triple("月最高价", "月最低价", "月平均价")
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = data.name,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = Color(0xFF1F2937),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )

        // The chart gets the items unsorted and sorts its own copy, while the table below lists
        // them in the order the data holds.
        QuoteHistoryChart(
            items = data.items,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            MonthChip("近一月", months = 1, activeMonths = activeMonths, onSelect = onMonthSelected)
            MonthChip("近半年", months = 6, activeMonths = activeMonths, onSelect = onMonthSelected)
            MonthChip("近一年", months = 12, activeMonths = activeMonths, onSelect = onMonthSelected)
        }

        // Shown in addition to the existing content, so switching the range keeps the old numbers
        // visible until new state arrives.
        if (loading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.height(24.dp),
                    color = ThemeGreen,
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .background(ThemeGreenLight, RoundedCornerShape(8.dp))
                .padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The three stats take equal weight and are split by fixed 1 dp dividers; the average
            // goes through formatAvg, which formats exactly like the prices.
            HistoryStat(highLabel, data.p_high.formatPrice(), Modifier.weight(1f))
            Box(
                Modifier
                    .width(1.dp)
                    .height(36.dp)
                    .background(Color(0xFFC8EAD8)),
            )
            HistoryStat(lowLabel, data.p_low.formatPrice(), Modifier.weight(1f))
            Box(
                Modifier
                    .width(1.dp)
                    .height(36.dp)
                    .background(Color(0xFFC8EAD8)),
            )
            HistoryStat(avgLabel, data.p_avg.formatAvg(), Modifier.weight(1f))
        }

        Spacer(Modifier.height(12.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFF7F8FA))
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text("价格/涨跌", modifier = Modifier.weight(1f), color = Color(0xFF999999), fontSize = 12.sp)
            Text("涨跌幅", modifier = Modifier.width(70.dp), color = Color(0xFF999999), fontSize = 12.sp, textAlign = TextAlign.Center)
            Text("日期", modifier = Modifier.width(100.dp), color = Color(0xFF999999), fontSize = 12.sp, textAlign = TextAlign.End)
        }

        // Each row shows the price with its change badge, the percent change and the shortened
        // timestamp; the 70 dp and 100 dp column widths match the header so the columns line up.
        data.items.forEach { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                QuoteHistoryPriceCell(
                    modifier = Modifier.weight(1f),
                    price = item.p.formatPrice(),
                    zde = item.zde,
                )
                Text(
                    text = item.zdf.formatZdf(),
                    modifier = Modifier.width(70.dp),
                    color = item.zdf.zdfColor(),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = item.created_at.formatHistoryDate(),
                    modifier = Modifier.width(100.dp),
                    color = Color(0xFF666666),
                    fontSize = 12.sp,
                    textAlign = TextAlign.End,
                )
            }
            HorizontalDivider(color = Color(0xFFF5F5F5))
        }

        // An empty list still leaves the header row above this message, and the chart shows its
        // own empty text as well.
        if (data.items.isEmpty()) {
            ListEmptyStatusText(
                "暂无历史数据",
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Draws the price line by hand on a Canvas, with y axis labels in the left padding and date labels
 * in the bottom padding.
 */
@Composable
private fun QuoteHistoryChart(items: List<QuoteHistoryItem>, modifier: Modifier = Modifier) {
    // Recomputed only when the items list changes. Drops entries with null, NaN or infinite
    // prices, then orders by the raw created_at string, which matches time order when all
    // timestamps share one zero-padded year-first format.
    val points = remember(items) {
        items
            .filter { it.p != null && it.p.isFinite() }
            .sortedBy { it.created_at }
            .map {
                QuoteChartPoint(
                    price = it.p!!,
                    dateLabel = it.created_at.chartDateLabel(),
                )
            }
    }
    val density = LocalDensity.current

    Box(
        modifier = modifier.height(180.dp),
        contentAlignment = Alignment.Center,
    ) {
        // When no finite prices remain, an empty-state text fills the 180 dp box instead of a
        // blank canvas.
        if (points.isEmpty()) {
            ListEmptyStatusText("暂无走势数据", fontSize = 13.sp)
        } else {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Fixed paddings reserve room for right-aligned price labels on the left and date
                // labels at the bottom; chartWidth and chartHeight are what is left for the plot.
                val paddingLeft = with(density) { 44.dp.toPx() }
                val paddingRight = with(density) { 12.dp.toPx() }
                val paddingTop = with(density) { 12.dp.toPx() }
                val paddingBottom = with(density) { 28.dp.toPx() }
                val chartWidth = size.width - paddingLeft - paddingRight
                val chartHeight = size.height - paddingTop - paddingBottom
                val textSizePx = with(density) { 10.sp.toPx() }

                val values = points.map { it.price }
                // points is non-empty in this branch, so the ?: fallbacks do not come into play.
                var minVal = values.minOrNull() ?: 0.0
                var maxVal = values.maxOrNull() ?: minVal
                // Widen a flat range so the line is not drawn on the chart edge
                if (minVal == maxVal) {
                    // The widening is the larger of 1 and 5% of the value: a flat price of 100
                    // gives 95 to 105, and a flat 10 gives 9 to 11. Without it, range would be
                    // zero and yAt would divide by zero.
                    minVal -= maxOf(1.0, minVal * 0.05)
                    maxVal += maxOf(1.0, maxVal * 0.05)
                }
                val range = maxVal - minVal

                // Spreads points evenly by index, not by time: with 5 points, index 2 lands at
                // paddingLeft + chartWidth / 2, and a single point is centred.
                fun xAt(i: Int): Float =
                    if (points.size <= 1) paddingLeft + chartWidth / 2f
                    else paddingLeft + (i.toFloat() / (points.size - 1)) * chartWidth

                // Flips the axis because canvas y grows downward: minVal maps to the bottom edge
                // at paddingTop + chartHeight, and maxVal maps to paddingTop.
                fun yAt(v: Double): Float =
                    paddingTop + chartHeight - ((v - minVal) / range * chartHeight).toFloat()

                val gridColor = Color(0xFFEEF0F3)
                val axisColor = android.graphics.Color.parseColor("#999999")
                val yLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = axisColor
                    this.textSize = textSizePx
                    textAlign = Paint.Align.RIGHT
                }
                val xLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = axisColor
                    this.textSize = textSizePx
                    textAlign = Paint.Align.CENTER
                }

                // Five horizontal grid lines with their price labels
                repeat(5) { idx ->
                    val y = paddingTop + (chartHeight / 4f) * idx
                    drawLine(
                        color = gridColor,
                        start = Offset(paddingLeft, y),
                        end = Offset(paddingLeft + chartWidth, y),
                        strokeWidth = 1f,
                    )
                    // Labels run from maxVal at the top grid line down to minVal at the bottom in
                    // quarter steps, rounded to whole numbers: with 95 to 105 they read 105, 103,
                    // 100, 98, 95.
                    val yVal = maxVal - (range / 4.0) * idx
                    // Text goes through the native canvas with android.graphics.Paint. Adding 0.35
                    // of the text size to the baseline moves the label down so it sits roughly
                    // centred on its grid line.
                    drawContext.canvas.nativeCanvas.drawText(
                        "${yVal.roundToInt()}",
                        paddingLeft - with(density) { 6.dp.toPx() },
                        y + textSizePx * 0.35f,
                        yLabelPaint,
                    )
                }

                // A single point gets a horizontal line across the whole plot plus a dot at the
                // centre, since a path needs two points to show a segment.
                if (points.size == 1) {
                    val y = yAt(points.first().price)
                    drawLine(
                        color = ThemeGreen,
                        start = Offset(paddingLeft, y),
                        end = Offset(paddingLeft + chartWidth, y),
                        strokeWidth = 2f,
                    )
                    drawCircle(
                        color = ThemeGreen,
                        radius = 4f,
                        center = Offset(xAt(0), y),
                    )
                } else {
                    // The path starts with moveTo at the first point and joins the rest with
                    // lineTo; dots are then drawn over it so every sample stays visible.
                    val path = Path()
                    points.forEachIndexed { i, point ->
                        val x = xAt(i)
                        val y = yAt(point.price)
                        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                    drawPath(
                        path = path,
                        color = ThemeGreen,
                        style = Stroke(width = 2f),
                    )
                    points.forEachIndexed { i, point ->
                        drawCircle(
                            color = ThemeGreen,
                            radius = 3f,
                            center = Offset(xAt(i), yAt(point.price)),
                        )
                    }
                }

                // Date labels under the first, middle and last points
                val labelIndices = linkedSetOf(0, (points.size - 1) / 2, points.lastIndex)
                // The set drops duplicate indices: with 1 point only index 0 is labelled, with 2
                // points indices 0 and 1, and with 5 points 0, 2 and 4. Each label is centred on
                // its point's x and drawn 8 dp above the bottom edge.
                labelIndices
                    .filter { it in points.indices }
                    .forEach { i ->
                        val x = xAt(i)
                        drawContext.canvas.nativeCanvas.drawText(
                            points[i].dateLabel,
                            x,
                            size.height - with(density) { 8.dp.toPx() },
                            xLabelPaint,
                        )
                    }
            }
        }
    }
}

/**
 * Pill-shaped toggle drawn as selected only when its months equals activeMonths, so any other
 * activeMonths value leaves all three chips unselected.
 */
@Composable
private fun MonthChip(
    label: String,
    months: Int,
    activeMonths: Int,
    onSelect: (Int) -> Unit,
) {
    val selected = months == activeMonths
    // clickable comes before background and padding, so the whole padded pill responds to taps.
    Text(
        text = label,
        modifier = Modifier
            .clickable { onSelect(months) }
            .background(
                if (selected) ThemeGreenLight else Color(0xFFF5F6F8),
                RoundedCornerShape(999.dp),
            )
            .padding(horizontal = 14.dp, vertical = 6.dp),
        color = if (selected) ThemeGreen else Color(0xFF666666),
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

/**
 * A label over a bold value, centred within whatever weight the caller assigns.
 */
@Composable
private fun HistoryStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, color = Color(0xFF666666), fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Text(value, color = Color(0xFF1F2937), fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Price text followed by a small badge whose text, text color and background all derive from the
 * same zde value.
 */
@Composable
private fun QuoteHistoryPriceCell(
    price: String,
    zde: Double?,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = price,
            color = Color(0xFF1F2937),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = zde.formatZde(),
            modifier = Modifier
                .background(zde.zdeBackground(), RoundedCornerShape(3.dp))
                .padding(horizontal = 5.dp, vertical = 2.dp),
            color = zde.zdeColor(),
            fontSize = 11.sp,
        )
    }
}

/**
 * Whole values drop the decimals and others get two places: 12.0 gives "12" and 12.3456 gives
 * "12.35". Null, NaN and infinities give "--".
 */
private fun Double?.formatPrice(): String {
    if (this == null || !isFinite()) return "--"
    return if (this == toLong().toDouble()) toLong().toString() else "%.2f".format(this)
}

private fun Double?.formatAvg(): String = formatPrice()

/**
 * Change amount for the badge, where positive values get a plus sign: 2.5 gives "+2.50" and -3.0
 * gives "-3". Null, non-finite and zero all show "0" rather than "--".
 */
private fun Double?.formatZde(): String {
    if (this == null || !isFinite()) return "0"
    return when {
        this > 0 -> "+${formatNumber(this)}"
        this < 0 -> formatNumber(this)
        else -> "0"
    }
}

/**
 * Percent change reuses formatPrice for the digits, so 1.234 gives "+1.23%" and -0.5 gives
 * "-0.50%". Zero shows "0%", and null or non-finite values show "--".
 */
private fun Double?.formatZdf(): String {
    if (this == null || !isFinite()) return "--"
    val core = formatPrice()
    return when {
        this > 0 -> "+$core%"
        this < 0 -> "$core%"
        else -> "0%"
    }
}

/**
 * Same whole-or-two-decimals rule as formatPrice, but for a non-null value.
 */
private fun formatNumber(v: Double): String =
    if (v == v.toLong().toDouble()) v.toLong().toString() else "%.2f".format(v)

/**
 * Shortens a timestamp by dropping the four-digit year: "YYYY-MM-DD hh:mm:ss" becomes "MM-DD
 * hh:mm:ss", and a date without a time keeps just "MM-DD".
 */
private fun String.formatHistoryDate(): String {
    val trimmed = trim()
    if (trimmed.isEmpty()) return ""
    // The time group is optional, and so are the seconds inside it, so group 2 is empty when no
    // time follows; anything after the matched prefix is discarded.
    val m = Regex("""^\d{4}-(\d{2}-\d{2})(?:\s+(\d{2}:\d{2}(?::\d{2})?))?""").find(trimmed)
    if (m != null) {
        val datePart = m.groupValues[1]
        val timePart = m.groupValues.getOrNull(2).orEmpty()
        return if (timePart.isNotBlank()) "$datePart $timePart" else datePart
    }
    // Unmatched strings whose fifth character is a hyphen lose their first five characters; all
    // others are shown trimmed but otherwise unchanged.
    return if (trimmed.length > 5 && trimmed[4] == '-') trimmed.drop(5) else trimmed
}

/**
 * Chart labels keep only month and day, so several points from the same day share one label text.
 */
private fun String.chartDateLabel(): String {
    val trimmed = trim()
    val m = Regex("""^\d{4}-(\d{2}-\d{2})""").find(trimmed)
    // Without a full match, only a leading "YYYY-" is removed and the rest is kept.
    return m?.groupValues?.get(1) ?: trimmed.replace(Regex("""^\d{4}-"""), "")
}

/**
 * Positive and negative changes map to two distinct colors, while zero, null and non-finite values
 * share the color used for the date text.
 */
private fun Double?.zdeColor(): Color = when {
    this == null || !isFinite() -> Color(0xFF666666)
    this > 0 -> Color(0xFFE54D42)
    this < 0 -> Color(0xFF42B983)
    else -> Color(0xFF666666)
}

/**
 * Badge background with the same sign rules as zdeColor; the negative case reuses the value of
 * ThemeGreenLight.
 */
private fun Double?.zdeBackground(): Color = when {
    this == null || !isFinite() -> Color(0xFFF0F0F0)
    this > 0 -> Color(0xFFFDECEA)
    this < 0 -> Color(0xFFEAF9F2)
    else -> Color(0xFFF0F0F0)
}

/**
 * Same mapping as zdeColor, applied to the percent column.
 */
private fun Double?.zdfColor(): Color = when {
    this == null || !isFinite() -> Color(0xFF666666)
    this > 0 -> Color(0xFFE54D42)
    this < 0 -> Color(0xFF42B983)
    else -> Color(0xFF666666)
}
