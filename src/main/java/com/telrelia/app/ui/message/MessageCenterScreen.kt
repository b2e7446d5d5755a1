/*
 * Shows a paged list of notification messages backed by MessageCenterViewModel: the screen
 * collects the model's message list and UI state, then shows a spinner, a tap-to-retry empty state
 * or a LazyColumn, and asks the model for the next page as scrolling nears the end. On first
 * composition it asks for the notification permission on Android 13 and later when posting is not
 * allowed, and sets up the channel once it is granted. NotificationMessageRow draws one message
 * card whose annotated body spans open links instead of the card click. formatMessageTime turns
 * epoch millis into relative Chinese labels or a month-day time.
 */
package com.telrelia.app.ui.message

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.data.api.MessageItem
import com.telrelia.app.ui.components.MineSubPageTopBar
import com.telrelia.app.ui.components.waterfallListFooter
import com.telrelia.app.util.AppNotificationHelper
import kotlinx.coroutines.flow.distinctUntilChanged
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.foundation.Image
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.telrelia.app.R

private val PageBg = Color(0xFFF5F6F8)
private val CardBg = Color.White
private val TitleColor = Color(0xFF1D232F)
private val SubColor = Color(0xFF888888)
private val UnreadDot = Color(0xFFFF4D4F)
private val ThemeGreen = Color(0xFF11B658)
private val NotifyBellBg = Color(0xFFFFC107)
/**
 * SimpleDateFormat is not thread-safe, so formatMessageTime locks on this shared instance.
 * Locale.CHINA keeps the output the same whatever the device locale is.
 */
private val MessageTimeFmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)

@Composable
fun MessageCenterScreen(
    onBack: () -> Unit,
    onOpenInfo: (Int) -> Unit = {},
    onOpenCompany: (Int) -> Unit = {},
    onOpenFeedback: (Long) -> Unit = {},
    onOpenOrder: (Long) -> Unit = {},
    onOpenRefundDetail: (Long, Long) -> Unit = { id, _ -> onOpenOrder(id) },
    onOpenPublish: () -> Unit = {},
    onOpenProtocol: (Int) -> Unit = {},
    onOpenCustomerService: () -> Unit = {},
    onOpenCompanyInvite: (Long) -> Unit = {},
    model: MessageCenterViewModel = viewModel()
) {
    val messages by model.messages.collectAsState()
    val ui by model.ui.collectAsState()
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) AppNotificationHelper.ensureChannel(context)
    }
    // Load-more is allowed only with at least one item, more pages reported, and neither a
    // first-page nor a next-page load running. When this value flips, the keyed LaunchedEffect
    // below restarts.
    val canLoadMore = messages.isNotEmpty() && ui.hasMore && !ui.loading && !ui.loadingMore
    // rememberUpdatedState lets the long-running collector call the current model's loadMore
    // without restarting the effect.
    val onLoadMore by rememberUpdatedState(model::loadMore)
    // Item count at the last load-more request; reset once the list leaves the end.
    var lastLoadAt by remember { mutableStateOf(-1) }
    // Keyed on Unit, so the permission check runs once while the screen stays in composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !AppNotificationHelper.canPost(context)) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // Restarts whenever canLoadMore changes and returns at once while it is false, so no collector
    // runs during a load.
    LaunchedEffect(listState, canLoadMore) {
        if (!canLoadMore) return@LaunchedEffect
        // True once the last visible item is within two items of the end of the list.
        snapshotFlow {
            val layout = listState.layoutInfo
            val lastVisible = layout.visibleItemsInfo.lastOrNull()?.index ?: -1
            val total = layout.totalItemsCount
            // The threshold index is total minus 2. For example, with 20 lazy items, lastVisible
            // 18 or 19 gives true. With a single item, coerceAtLeast(0) makes the threshold 0, and
            // an empty layout always gives false.
            total > 0 && lastVisible >= (total - 2).coerceAtLeast(0)
        }
            .distinctUntilChanged()
            .collect { nearEnd ->
                if (!nearEnd) {
                    // Leaving the end clears the guard, so scrolling back down asks again even if
                    // the list size has not changed.
                    lastLoadAt = -1
                } else if (lastLoadAt != messages.size) {
                    // Guards against repeat requests for the same list length. After a load ends,
                    // canLoadMore turns true, the effect restarts, and the flow emits true again.
                    // If the page added nothing and the size is still 20, no second call is made.
                    // Once the size reaches 40, the next near-end emission calls again.
                    lastLoadAt = messages.size
                    onLoadMore()
                }
            }
    }
    Scaffold(
        topBar = {
            MineSubPageTopBar(
                title = "通知消息",
                onBack = onBack,
                actions = {
                    IconButton(onClick = model::markAllRead) {
                        // Draws two corner-to-corner diagonals in a 10 dp square, which form a
                        // cross in TitleColor with round caps. The icon button around it calls
                        // markAllRead.
                        Canvas(
                            modifier = Modifier
                                .padding(start = 1.dp)
                                .size(10.dp)
                        ) {
                            // The Stroke only carries the width, converted from 1.4 dp to pixels
                            // by the current density, and the cap. Both are passed field by field
                            // to drawLine.
                            val stroke = Stroke(
                                width = 1.4.dp.toPx(),
                                cap = StrokeCap.Round
                            )
                            drawLine(
                                color = TitleColor,
                                start = Offset(0f, 0f),
                                end = Offset(size.width, size.height),
                                strokeWidth = stroke.width,
                                cap = stroke.cap
                            )
                            drawLine(
                                color = TitleColor,
                                start = Offset(size.width, 0f),
                                end = Offset(0f, size.height),
                                strokeWidth = stroke.width,
                                cap = stroke.cap
                            )
                        }
                    }
                }
            )
        },
        containerColor = PageBg
    ) { padding ->
        if (ui.loading && messages.isEmpty()) {
            // The spinner fills the screen only when nothing is loaded yet. A reload with items
            // already present keeps the list visible.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = ThemeGreen)
            }
        } else if (messages.isEmpty()) {
            // The whole empty area is a tap target that calls refresh. It shows the model's error
            // text when it is non-blank, or the default "no messages, tap to retry" prompt
            // otherwise.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .clickable(onClick = model::refresh),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = ui.error?.takeIf { it.isNotBlank() } ?: "暂无消息，点击重试",
                    color = SubColor,
                    fontSize = 14.sp
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                state = listState
            ) {
                // Rows are keyed by message id, so each row keeps its identity as pages are
                // appended. LazyColumn rejects duplicate keys, so ids must be unique across all
                // loaded pages.
                items(messages, key = { it.id }, contentType = { "message" }) { item ->
                    MessageItemRow(
                        item = item,
                        model = model,
                        onOpenInfo = onOpenInfo,
                        onOpenCompany = onOpenCompany,
                        onOpenFeedback = onOpenFeedback,
                        onOpenOrder = onOpenOrder,
                        onOpenRefundDetail = onOpenRefundDetail,
                        onOpenPublish = onOpenPublish,
                        onOpenProtocol = onOpenProtocol,
                        onOpenCustomerService = onOpenCustomerService,
                        onOpenCompanyInvite = onOpenCompanyInvite
                    )
                }
                // hasItems is always true here, because this branch is reached only with a
                // non-empty list.
                waterfallListFooter(
                    loadingMore = ui.loadingMore,
                    hasMore = ui.hasMore,
                    hasItems = messages.isNotEmpty()
                )
            }
        }
    }
}

@Composable
fun NotificationMessageRow(item: MessageItem, onClick: () -> Unit, onOpenLink: (MessageContentLink) -> Unit) {
    // The relative label is worked out again only when created_at changes, not on each
    // recomposition. A row that stays on screen keeps the label it first got.
    val time = remember(item.created_at) { formatMessageTime(item.created_at) }
    // Parsing runs once per content string. The result holds the annotated text and a flag telling
    // whether any link spans were found.
    val content = remember(item.content) { parseMessageContentLinks(item.content) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .wrapContentHeight()
            .clip(RoundedCornerShape(10.dp))
            .background(CardBg)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = item.title,
                modifier = Modifier.weight(1f),
                color = TitleColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // formatMessageTime returns an empty string for non-positive timestamps, so the time
            // label is left out for them.
            if (time.isNotBlank()) {
                Text(
                    text = time,
                    modifier = Modifier.padding(start = 8.dp),
                    color = Color(0xFFB0B0B0),
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
            // The red dot appears only for messages not yet marked read.
            if (!item.read) {
                Box(
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(UnreadDot)
                )
            }
        }
        // The body block, including its spacer, is skipped when the parsed text is blank.
        if (content.text.text.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            ClickableText(
                text = content.text,
                style = TextStyle(
                    color = SubColor,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                ),
                onClick = { offset ->
                    val annotation = if (content.hasLinks) {
                        // Looks up "msg_link" annotations covering the tapped character, and the
                        // first match wins. The lookup is skipped entirely when parsing found no
                        // links.
                        content.text
                            .getStringAnnotations("msg_link", offset, offset)
                            .firstOrNull()
                    } else {
                        // A tap outside any link, or on an annotation that
                        // parseMessageLinkAnnotation rejects, falls back to the card's own
                        // onClick.
                        null
                    }
                    val link = annotation?.let { parseMessageLinkAnnotation(it.item) }
                    if (link != null) onOpenLink(link) else onClick()
                }
            )
        }
    }
}

/**
 * Diff is clamped to zero, so future timestamps read as "just now". Examples: 150,000 ms gives
 * "2分钟前" by integer division, 7,200,000 ms gives "2小时前", and anything of a day or more is shown as
 * "MM-dd HH:mm".
 */
fun formatMessageTime(millis: Long): String {
    // A timestamp of zero or less yields an empty string, which callers treat as "no time".
    if (millis <= 0L) return ""
    val now = System.currentTimeMillis()
    val diff = (now - millis).coerceAtLeast(0L)
    return when {
        diff < 60_000L -> "刚刚"
        diff < 3_600_000L -> "${diff / 60_000L}分钟前"
        diff < 86_400_000L -> "${diff / 3_600_000L}小时前"
        else -> synchronized(MessageTimeFmt) { MessageTimeFmt.format(Date(millis)) }
    }
}

/*
 * Keeps one parameterless composable lambda as a field of a singleton object, so every caller gets
 * the same instance. It draws one fixed icon and reads no state.
 */
/** Static composable lambdas used by the message center screen. */
internal object ComposableSingletonsMessageCenterScreen {

    // "Mark all as read" icon.
    @JvmField
    val `lambda-1625163882`: @Composable() () -> Unit = @Composable {
        // Draws the drawable in a fixed 22 dp square. Fit scaling keeps its aspect ratio, and the
        // TitleColor tint recolours every opaque pixel, so the resource's own colours never show.
        Image(
            painter = painterResource(id = R.drawable.ic_message_mark_all_read),
            contentDescription = "全部已读",
            modifier = Modifier.size(22.dp),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(TitleColor)
        )
    }
}
