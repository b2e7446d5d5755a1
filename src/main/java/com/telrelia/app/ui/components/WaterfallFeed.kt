/*
 * Lays out feed items in two masonry columns, with a shimmer skeleton that uses the same gap and
 * padding. WaterfallFeed subcomposes and measures every card at half width, then gives each one to
 * the shorter column. It remembers each info_id's column, so cards already on screen keep their
 * side when the list changes. With a non-blank source, each card's modifier reports the first time
 * it is mostly visible. That report goes into a pending map, and a debounced effect sends the map
 * to BehaviorTracker in batches and then removes the sent ids. Clicks are also tracked before the
 * host callbacks run.
 */
package com.telrelia.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.telrelia.app.R
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.analytics.InfoExposeItem
import com.telrelia.app.data.api.IndexInformationItem
import com.telrelia.app.media.firstStaticCoverUrl
import com.telrelia.app.media.listCoverShowsPlay
import com.telrelia.app.media.resolveCompanyCoverUrl
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.ui.home.displayPrice
import com.telrelia.app.ui.home.hasFeedCompany
import com.telrelia.app.ui.home.isVerified
import kotlinx.coroutines.flow.debounce

/**
 * Used both as the space between the two columns and as the vertical space between cards in a
 * column.
 */
private val WaterfallColumnGap = 8.dp
private val WaterfallHorizontalPadding = 8.dp

/**
 * Width-to-height ratios that placeholder covers cycle through, so the skeleton looks staggered
 * instead of uniform; 0.75 gives a cover taller than it is wide.
 */
private val WaterfallSkeletonCoverRatios = listOf(1.0f, 0.75f, 1.25f)

@Composable
fun WaterfallFeedSkeleton(
    modifier: Modifier = Modifier,
    count: Int = 6
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = WaterfallHorizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(WaterfallColumnGap),
        verticalAlignment = Alignment.Top
    ) {
        // An odd count puts the extra card on the left: count 7 gives left 4 and right 3. A count
        // of 0 gives two empty columns.
        val leftCount = (count / 2) + (count % 2)
        val rightCount = count / 2
        WaterfallSkeletonColumn(
            count = leftCount,
            startIndex = 0,
            modifier = Modifier.weight(1f)
        )
        // Starting at 1 shifts the ratio cycle, so the columns differ row by row: left gets 1.0,
        // 0.75, 1.25 and right gets 0.75, 1.25, 1.0.
        WaterfallSkeletonColumn(
            count = rightCount,
            startIndex = 1,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun WaterfallSkeletonColumn(
    count: Int,
    startIndex: Int,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(WaterfallColumnGap),
        horizontalAlignment = Alignment.Start
    ) {
        // Wraps by the list size, so any count is valid: startIndex 1 with index 2 gives (1 + 2) %
        // 3 = 0, which is ratio 1.0.
        repeat(count) { index ->
            WaterfallSkeletonCard(
                coverAspectRatio = WaterfallSkeletonCoverRatios[
                    (startIndex + index) % WaterfallSkeletonCoverRatios.size
                ]
            )
        }
    }
}

/**
 * Skeleton shimmer: the base colour with a highlight band that sweeps left to right once every
 * 1.1 s, drawn behind the element's own content.
 */
private fun Modifier.shimmer(
    baseColor: Color = Color(0xFFEDEFF2),
    highlightColor: Color = Color(0xFFF7F8FA),
): Modifier = composed {
    val transition = rememberInfiniteTransition(label = "waterfall_shimmer")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1_100, easing = LinearEasing)),
        label = "waterfall_shimmer_progress",
    )
    drawBehind {
        // The band is one element wide and travels from fully left of the element to fully right.
        val bandStart = -size.width + progress * 2f * size.width
        drawRect(baseColor)
        drawRect(
            Brush.linearGradient(
                colors = listOf(baseColor, highlightColor, baseColor),
                start = Offset(bandStart, 0f),
                end = Offset(bandStart + size.width, 0f),
            ),
        )
    }
}

@Composable
private fun WaterfallSkeletonCard(coverAspectRatio: Float) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
    ) {
        // The cover uses its own explicit shimmer colours, while the text lines below use the
        // default shimmer.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(coverAspectRatio)
                .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                .shimmer(
                    Color(0xFFE3ECE6),
                    Color(0xFFF2F7F4)
                ),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .background(Color.White.copy(alpha = 0.72f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_feed_loading_image),
                    contentDescription = null,
                    modifier = Modifier.size(34.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }

        // Placeholder title line, short price line, and an avatar with a name bar, matching the
        // rough layout of a real card.
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.85f)
                    .height(14.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .shimmer()
            )
            Spacer(modifier = Modifier.height(6.dp))
            Box(
                modifier = Modifier
                    .width(72.dp)
                    .height(12.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .shimmer()
            )
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .shimmer()
                )
                Spacer(modifier = Modifier.width(6.dp))
                // The weight makes the name bar take whatever width is left after the avatar and
                // spacer.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(12.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .shimmer()
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
        }
    }
}

/**
 * Public feed entry point. A blank or null source turns off both exposure and click tracking, but
 * the host click callbacks still run.
 */
@Composable
fun WaterfallFeed(
    items: List<IndexInformationItem>,
    onItemClick: (Int) -> Unit,
    onCompanyClick: (Int) -> Unit = {},
    onPublisherClick: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier,
    /** 去除首尾空白后非空时启用曝光上报；值作为上报的 source */
    source: String? = null
) {
    // A plain map, not state, so writing to it never triggers recomposition. It is remembered
    // without keys, so column choices outlive recompositions and list updates.
    val columnByInfoId = remember { mutableMapOf<Int, WaterfallColumn>() }
    // Recreated when source changes, which drops entries that were never sent. Keyed by info_id,
    // so repeated exposures of one item collapse into a single pending entry.
    val pendingExpose = remember(source) { mutableStateMapOf<Int, InfoExposeItem>() }
    val exposeSource = source?.trim().orEmpty()
    val exposeEnabled = exposeSource.isNotBlank()

    // Restarts when the trimmed source changes. With a blank source nothing is collected, even if
    // entries land in the map.
    LaunchedEffect(exposeSource) {
        if (exposeSource.isBlank()) return@LaunchedEffect
        // Each change to the map emits a new snapshot, and the flow only passes one on after 450
        // ms without further changes. A fast scroll that exposes many cards therefore sends one
        // batch.
        snapshotFlow { pendingExpose.values.toList() }
            .debounce(450L)
            .collect { batch ->
                if (batch.isNotEmpty()) {
                    BehaviorTracker.trackInfoExposeBatch(exposeSource, batch)
                    // Removing the sent ids changes the map again, so another snapshot follows. It
                    // may be empty, which the isNotEmpty check skips.
                    batch.forEach { pendingExpose.remove(it.infoId) }
                }
            }
    }

    // SubcomposeLayout is used because each card must be measured before its column can be chosen
    // from the heights so far.
    SubcomposeLayout(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = WaterfallHorizontalPadding)
    ) { constraints ->
        val gapPx = WaterfallColumnGap.roundToPx()
        // The incoming constraints are already inside the horizontal padding. For example,
        // maxWidth 1000 px with a 22 px gap gives a 489 px column, and any odd pixel is dropped;
        // the floor of 0 covers widths narrower than the gap.
        val columnWidth = ((constraints.maxWidth - gapPx) / 2).coerceAtLeast(0)
        // Setting min and max width to the same value forces every card to exactly one column's
        // width, while the height constraints pass through unchanged.
        val itemConstraints = constraints.copy(
            minWidth = columnWidth,
            maxWidth = columnWidth
        )

        val measured = items.mapIndexed { index, item ->
            val measurable = subcompose(item.info_id) {
                WaterfallFeedCard(
                    item = item,
                    onItemClick = remember(exposeSource, item, index, onItemClick) {
                        { id ->
                            if (exposeSource.isNotBlank()) {
                                BehaviorTracker.trackInfoClick(
                                    infoId = id,
                                    infoType = item.info_type,
                                    position = index,
                                    source = exposeSource
                                )
                            }
                            onItemClick(id)
                        }
                    },
                    onCompanyClick = remember(exposeSource, item, index, onCompanyClick) {
                        { companyId ->
                            if (exposeSource.isNotBlank()) {
                                BehaviorTracker.track(
                                    "company_click",
                                    mapOf(
                                        "company_id" to companyId,
                                        "info_id" to item.info_id,
                                        "position" to index,
                                        "source" to exposeSource
                                    )
                                )
                            }
                            onCompanyClick(companyId)
                        }
                    },
                    onPublisherClick = remember(exposeSource, item, index, onPublisherClick) {
                        { userId ->
                            if (exposeSource.isNotBlank()) {
                                BehaviorTracker.track(
                                    "publisher_click",
                                    mapOf(
                                        "user_id" to userId,
                                        "info_id" to item.info_id,
                                        "position" to index,
                                        "source" to exposeSource
                                    )
                                )
                            }
                            // Null-safe call because the host publisher callback is optional. The
                            // card only wires a publisher click when this callback is not null.
                            onPublisherClick?.invoke(userId)
                        }
                    },
                    exposeEnabled = exposeEnabled,
                    onExpose = remember(pendingExpose, item, index) {
                        {
                            pendingExpose[item.info_id] = InfoExposeItem(
                                infoId = item.info_id,
                                infoType = item.info_type,
                                position = index
                            )
                        }
                    }
                )
            }.first()
            item to measurable.measure(itemConstraints)
        }

        // Forgets assignments for ids that have left the list, so the map only ever holds current
        // items.
        columnByInfoId.keys.retainAll(items.map { it.info_id }.toSet())
        // Rebalance rule: if remembered items sit only on the right, or two or more items all
        // share one column, every assignment is cleared and redone from scratch. On the first pass
        // nothing is remembered, so activeColumns is empty and no clear happens.
        val activeColumns = items.mapNotNull { columnByInfoId[it.info_id] }.toSet()
        val needsRebalance = activeColumns.isNotEmpty() &&
            (WaterfallColumn.Left !in activeColumns || (items.size >= 2 && activeColumns.size <= 1))
        if (needsRebalance) {
            columnByInfoId.clear()
        }

        val leftPlaceables = mutableListOf<androidx.compose.ui.layout.Placeable>()
        val rightPlaceables = mutableListOf<androidx.compose.ui.layout.Placeable>()
        var leftHeight = 0
        var rightHeight = 0

        measured.forEach { (item, placeable) ->
            val itemHeight = placeable.height + gapPx
            // Known ids keep their column. A new id goes to the column that is currently shorter,
            // and ties go left. For example, left 300 and right 250 sends it right. Heights are
            // summed in list order and include one gap per card.
            val column = columnByInfoId.getOrPut(item.info_id) {
                if (leftHeight <= rightHeight) {
                    WaterfallColumn.Left
                } else {
                    WaterfallColumn.Right
                }
            }
            when (column) {
                WaterfallColumn.Left -> {
                    leftPlaceables.add(placeable)
                    leftHeight += itemHeight
                }
                WaterfallColumn.Right -> {
                    rightPlaceables.add(placeable)
                    rightHeight += itemHeight
                }
            }
        }

        // Each column's running height ends with one extra gap, so one gap is removed. For
        // example, cards of 200 and 150 px with a 20 px gap give 390, so the layout is 370 px
        // tall. An empty list stays 0.
        val totalHeight = (maxOf(leftHeight, rightHeight) - if (items.isNotEmpty()) gapPx else 0)
            .coerceAtLeast(0)

        layout(constraints.maxWidth, totalHeight.coerceAtLeast(0)) {
            var leftY = 0
            leftPlaceables.forEach { placeable ->
                placeable.placeRelative(x = 0, y = leftY)
                leftY += placeable.height + gapPx
            }

            // placeRelative mirrors both columns under right-to-left layout direction.
            val rightX = columnWidth + gapPx
            var rightY = 0
            rightPlaceables.forEach { placeable ->
                placeable.placeRelative(x = rightX, y = rightY)
                rightY += placeable.height + gapPx
            }
        }
    }
}

/**
 * Turns one item into an InfoCard. A company takes precedence, and publisher details show only
 * when there is no company and the username is non-blank. Missing or non-positive ids become 0,
 * which leaves that click unwired.
 */
@Composable
private fun WaterfallFeedCard(
    item: IndexInformationItem,
    onItemClick: (Int) -> Unit,
    onCompanyClick: (Int) -> Unit,
    onPublisherClick: ((Int) -> Unit)? = null,
    exposeEnabled: Boolean = false,
    onExpose: () -> Unit = {}
) {
    val context = LocalContext.current
    val hasCompany = item.hasFeedCompany()
    val companyId = item.company?.company_id?.takeIf { it > 0 } ?: 0
    val showPublisher = !hasCompany && item.publisher?.username?.isNotBlank() == true
    val publisherId = item.publisher?.user_id?.takeIf { it > 0 } ?: 0

    InfoCard(
        title = item.title,
        coverUrl = firstStaticCoverUrl(item.cover_url, item.video_cover_urls),
        price = item.displayPrice(),
        companyName = if (hasCompany) item.company?.company_name?.trim().orEmpty() else "",
        companyLogoUrl = when {
            // Company covers resolve through the context, while publisher avatars go through the
            // generic media URL resolver.
            hasCompany -> resolveCompanyCoverUrl(context, item.company?.cover_url)
            showPublisher -> resolveMediaUrl(item.publisher?.avatar)
            else -> null
        },
        checked = hasCompany && item.isVerified(),
        featured = listCoverShowsPlay(item.cover_url, item.video_cover_urls),
        onClick = { onItemClick(item.info_id) },
        onCompanyClick = if (hasCompany && companyId > 0) {
            // The remember sits inside a branch, so it only runs while the company click is wired.
            // A change in hasCompany adds or removes this remembered lambda.
            remember(companyId, onCompanyClick) { { onCompanyClick(companyId) } }
        } else {
            null
        },
        publisherName = if (showPublisher) item.publisher?.username?.trim().orEmpty() else "",
        publisherAvatarUrl = if (showPublisher) item.publisher?.avatar else null,
        onPublisherClick = if (showPublisher && publisherId > 0 && onPublisherClick != null) {
            remember(publisherId, onPublisherClick) { { onPublisherClick(publisherId) } }
        } else {
            null
        },
        modifier = Modifier.reportSiblingExpose(
            enabled = exposeEnabled,
            onVisible = onExpose
        )
    )
}

/**
 * Calls onVisible once, the first time at least visibleRatio of the element's height lies inside
 * the root view. Width only has to overlap the root a little. When disabled, the receiver is
 * returned unchanged and nothing is tracked.
 */
private fun Modifier.reportSiblingExpose(
    enabled: Boolean,
    visibleRatio: Float = 0.45f,
    onVisible: () -> Unit
): Modifier {
    if (!enabled) return this
    return composed {
        val view = LocalView.current
        // The flag lives in the composed modifier's composition. It resets only if the card leaves
        // composition, so scrolling back and forth does not report the card again.
        val hasExposed = remember { mutableStateOf(false) }
        onGloballyPositioned { coords ->
            if (hasExposed.value || !coords.isAttached) return@onGloballyPositioned
            val bounds = coords.boundsInWindow()
            val top = bounds.top
            val bottom = bounds.bottom
            val left = bounds.left
            val right = bounds.right
            if (bottom - top <= 0f || right - left <= 0f) return@onGloballyPositioned

            // The floor of 1 keeps the clamping usable if the root view has not been measured yet
            // and reports zero size.
            val rootHeight = view.rootView.height.toFloat().coerceAtLeast(1f)
            val rootWidth = view.rootView.width.toFloat().coerceAtLeast(1f)
            // Clips the window bounds to the root view. For example, a card spanning -100 to 300
            // in a 2000 px root shows 300 of its 400 px, a ratio of 0.75, which meets 0.45 and
            // fires.
            val visibleTop = maxOf(top, 0f)
            val visibleBottom = minOf(bottom, rootHeight)
            val visibleLeft = maxOf(left, 0f)
            val visibleRight = minOf(right, rootWidth)
            val visibleHeight = visibleBottom - visibleTop
            val visibleWidth = visibleRight - visibleLeft
            if (visibleHeight <= 0f || visibleWidth <= 0f) return@onGloballyPositioned

            val elementHeight = coords.size.height.toFloat()
            val ratio = (visibleHeight / elementHeight).coerceIn(0f, 1f)
            if (ratio >= visibleRatio) {
                // The flag is set before the callback, so later layout passes return early at the
                // top check and cannot report the card twice.
                hasExposed.value = true
                onVisible()
            }
        }
    }
}
