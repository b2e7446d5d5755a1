/*
 * Renders the message hub: a notification entry row followed by a paged list of chat
 * conversations, with the main dock at the bottom and a long-press delete dialog. MessageHubScreen
 * reads the chats and ui state flows from MessageHubViewModel, passes lifecycle resume and pause
 * events to it, and asks it for another page when scrolling nears the end. Unread counts come from
 * the app-wide message store and reach the dock only while a token is present. The row composables
 * hold no state and report clicks through lambdas. formatChatTime turns timestamps of several
 * shapes into relative or date text, and trims the raw string when parsing fails.
 */
package com.telrelia.app.ui.message

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.telrelia.app.R
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ChatConversationItem
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.DockTab
import com.telrelia.app.ui.components.MainDock
import com.telrelia.app.ui.components.mainDockContentBottomInset
import com.telrelia.app.ui.components.waterfallListFooter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.Image
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

/**
 * Colour constants shared by the hub and its rows; UnreadDot serves both as the unread badge
 * colour and as the colour of the delete action.
 */
private val PageBg = Color(0xFFF5F6F8)
private val TitleColor = Color(0xFF1D232F)
private val SubColor = Color(0xFF888888)
private val UnreadDot = Color(0xFFFF4D4F)
private val NotifyBellBg = Color(0xFFFFC107)
private val ThemeGreen = Color(0xFF11B658)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageHubScreen(
    onHome: () -> Unit,
    onLocation: () -> Unit = {},
    cityName: String = "同城",
    onPublish: () -> Unit = {},
    onMine: () -> Unit = {},
    onNotificationsClick: () -> Unit = {},
    onSearch: () -> Unit = {},
    onOpenChat: (conversationId: Long) -> Unit,
    model: MessageHubViewModel = viewModel(),
) {
    // Both flows are collected as state, so any emission recomposes the screen; the loading and
    // error branches below check chats as well as ui.
    val chats by model.chats.collectAsState()
    val ui by model.ui.collectAsState()
    val listState = rememberLazyListState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Holds the conversation whose long-press menu is open; null means no dialog is shown.
    var menuTarget by remember { mutableStateOf<ChatConversationItem?>(null) }
    // The token starts as an empty string until the store emits, so the dock badge stays at zero
    // on the first frames.
    val token by TelreliaApp.instance.tokenStore.tokenFlow.collectAsState(initial = "")
    val unreadCount by TelreliaApp.instance.messageStore.unreadCountFlow.collectAsState(initial = 0)

    // Keyed on the lifecycle owner, so the observer is attached again if the owner changes, and
    // removed on dispose to avoid duplicate callbacks and leaks.
    DisposableEffect(lifecycleOwner) {
        // A lifecycle that is already resumed replays its events to an observer that has just been
        // added, so refreshOnResume also runs when the screen first enters composition.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                model.refreshOnResume()
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                model.syncUnreadOnLeave()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The keys restart the collection whenever paging state changes, which resets
    // distinctUntilChanged; a list that is still near its end then emits true again and asks for
    // the next page after the previous load settles. A failed load adds no chats, so it is not
    // asked again until the list leaves the end.
    var lastLoadAt by remember { mutableStateOf(-1) }
    LaunchedEffect(listState, ui.chatHasMore, ui.loadingMore, ui.loading) {
        if (!ui.chatHasMore || ui.loading || ui.loadingMore) return@LaunchedEffect
        // Emits whether the last visible item is within three items of the end.
        snapshotFlow {
            val info = listState.layoutInfo
            // With no visible items, last falls back to 0 and totalItemsCount is 0, so 0 >= -3
            // holds and loadMore is called. With 10 items and the last visible index at 7, 7 >= 7
            // is true.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            // totalItemsCount includes the notification entry and any footer items, not only
            // chats, so the threshold counts those rows too.
            last >= info.totalItemsCount - 3
        }
            .distinctUntilChanged()
            .collect { nearEnd ->
                if (!nearEnd) {
                    lastLoadAt = -1
                } else if (lastLoadAt != chats.size) {
                    lastLoadAt = chats.size
                    model.loadMore()
                }
            }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("消息") },
                actions = {
                    IconButton(onClick = model::refresh) {
                        // The first action triggers a full refresh through the view model.
                        Icon(imageVector = Icons.Filled.Notifications, contentDescription = null)
                    }
                    IconButton(onClick = onSearch) {
                        Icon(imageVector = Icons.Filled.Search, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
            )
        },
        bottomBar = {
            MainDock(
                DockTab.Messages,
                onHome,
                onLocation,
                onPublish,
                {},
                onMine,
                locationLabel = cityName,
                messageCount = if (token.isNotBlank()) unreadCount else 0,
            )
        },
        containerColor = PageBg,
        contentWindowInsets = ScaffoldDefaults.contentWindowInsets.only(
            WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom,
        ),
    ) { padding ->
        val contentModifier = Modifier
            .fillMaxSize()
            .padding(bottom = mainDockContentBottomInset(padding.calculateBottomPadding()))
            .padding(top = padding.calculateTopPadding())
        // The spinner and the error text replace the list only when there are no chats, so cached
        // conversations stay visible during a refresh or after a failed one.
        if (ui.loading && chats.isEmpty()) {
            Box(contentModifier, contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = ThemeGreen)
            }
        } else if (ui.error != null && chats.isEmpty()) {
            Box(contentModifier, contentAlignment = Alignment.Center) {
                Text(
                    text = ui.error.orEmpty(),
                    color = SubColor,
                    modifier = Modifier.clickable { model.refresh() },
                )
            }
        } else {
            LazyColumn(
                modifier = contentModifier,
                state = listState,
            ) {
                // A fixed key that cannot collide with the "c-" keys given to conversation rows.
                item(key = "notify_entry") {
                    NotificationEntryRow(
                        notifyPreview = ui.notifyPreview,
                        unread = ui.notifyUnread,
                        onClick = onNotificationsClick,
                    )
                }
                // Keys are built from conversation_id, so ids in chats must be unique; LazyColumn
                // rejects duplicate keys.
                items(
                    chats,
                    key = { "c-${it.conversation_id}" },
                ) { item ->
                    ConversationRow(
                        item = item,
                        onClick = { onOpenChat(item.conversation_id) },
                        onLongClick = { menuTarget = item },
                    )
                }
                // When the list is empty, endText is blank, so no "end of list" text appears under
                // the notification row alone.
                waterfallListFooter(
                    loadingMore = ui.loadingMore,
                    hasMore = ui.chatHasMore,
                    hasItems = chats.isNotEmpty(),
                    endText = if (chats.isEmpty()) "" else "-已经到底啦-",
                )
            }
        }
    }

    // Copied into a local val because a delegated var cannot be smart-cast to non-null.
    val target = menuTarget
    if (target != null) {
        Dialog(
            onDismissRequest = { menuTarget = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 72.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The menu closes before the delete request, so the dialog is gone
                            // whatever the result; only a failure shows a toast.
                            menuTarget = null
                            model.deleteConversation(target.conversation_id) { ok ->
                                if (!ok) {
                                    AppToast.show("删除失败")
                                }
                            }
                        }
                        .padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("删除", color = UnreadDot, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                }
                // A hairline divider between the delete and cancel actions.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(Color(0xFFE8ECF0)),
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { menuTarget = null }
                        .padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("取消", color = TitleColor, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}

/**
 * Draws the fixed entry row for system notifications: a bell avatar, a red dot when unread is
 * positive, and a one-line preview.
 */
@Composable
private fun NotificationEntryRow(
    notifyPreview: String,
    unread: Int,
    onClick: () -> Unit,
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(NotifyBellBg),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Notifications,
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                        tint = Color.White,
                    )
                }
                // Only whether unread is positive matters; the count itself is never shown, so 1
                // and 99 look the same.
                if (unread > 0) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(UnreadDot),
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f lets the text column take the space left after the avatar and chevron, so
            // long previews are cut with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "通知消息",
                    color = TitleColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    notifyPreview.ifBlank { "暂无系统通知" },
                    color = SubColor,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text("›", color = Color(0xFFC0C4CC), fontSize = 22.sp, modifier = Modifier.padding(start = 8.dp))
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color(0xFFEEEEEE)),
        )
    }
}

/**
 * Draws one conversation: avatar with an unread dot, peer name, last-message preview, optional
 * time, and an optional cover image on the right. Tap opens the chat; long-press opens the delete
 * menu.
 */
@Composable
private fun ConversationRow(
    item: ChatConversationItem,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val preview = item.last_msg_preview.ifBlank { "暂无消息" }
    // Computed once for each value of last_msg_at, so a relative label such as "刚刚" does not move
    // forward while the row stays composed with the same timestamp.
    val timeText = remember(item.last_msg_at) {
        formatChatTime(item.last_msg_at)
    }
    val avatar = remember(item.peer.avatar) {
        // If the resolved URL is blank, a drawable resource id is used instead; AsyncImage accepts
        // either kind of model.
        resolveMediaUrl(item.peer.avatar).takeIf { it.isNotBlank() } ?: R.drawable.user_default
    }
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = onLongClick,
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                AsyncImage(
                    model = avatar,
                    contentDescription = null,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFE8E8E8)),
                    placeholder = painterResource(R.drawable.user_default),
                    error = painterResource(R.drawable.user_default),
                    contentScale = ContentScale.Crop,
                )
                if (item.unread > 0) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(UnreadDot),
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    item.peer.username.ifBlank { "用户${item.peer.user_id}" },
                    color = TitleColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    preview,
                    color = SubColor,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The time line is left out when formatChatTime returns blank, which happens when
                // last_msg_at is null or blank.
                if (timeText.isNotBlank()) {
                    Text(
                        timeText,
                        color = SubColor,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
            val infoCover = item.info?.cover_url
            // The cover image and its spacer appear only when info exists and cover_url is not
            // blank.
            if (!infoCover.isNullOrBlank()) {
                Spacer(Modifier.width(10.dp))
                AsyncImage(
                    model = infoCover,
                    contentDescription = null,
                    modifier = Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFFF0F0F0)),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color(0xFFEEEEEE)),
        )
    }
}

/**
 * Returns relative text for times under a day old and a date for older ones. If the string cannot
 * be parsed, a trimmed copy of the raw string is returned instead.
 */
fun formatChatTime(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    val ms = parseChatTimeMillis(raw)
    if (ms != null) {
        // Clamped at zero, so a timestamp later than the device clock shows as "刚刚". For example,
        // a diff of 150000 ms gives 2分钟前, and a diff of 7200000 ms gives 2小时前.
        val diff = (System.currentTimeMillis() - ms).coerceAtLeast(0)
        if (diff < 60_000L) return "刚刚"
        if (diff < 60 * 60_000L) return "${diff / 60_000L}分钟前"
        if (diff < 24 * 60 * 60_000L) return "${diff / (60 * 60_000L)}小时前"
        return formatChatDate(ms)
    }
    return formatChatTimeFallback(raw)
}

/**
 * Cuts an unparsed timestamp down for display. A 19-character "yyyy-MM-ddTHH:mm:ss" string turns
 * its T into a space, is cut to 16 characters, then loses the year and its dash, leaving "MM-dd
 * HH:mm". Strings shorter than 16 characters are returned whole, with T replaced.
 */
private fun formatChatTimeFallback(raw: String): String {
    var s = raw.replace('T', ' ').take(16)
    if (s.length >= 16) s = s.substring(5)
    return s
}

/**
 * Uses the device's default time zone. A date in the current year gives "MM-dd"; any other year
 * gives "yyyy-MM-dd".
 */
private fun formatChatDate(millis: Long): String {
    val cal = Calendar.getInstance().apply { timeInMillis = millis }
    val now = Calendar.getInstance()
    return if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
        // Calendar months count from zero, so one is added before formatting.
        String.format(Locale.CHINA, "%02d-%02d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
    } else {
        String.format(
            Locale.CHINA,
            "%04d-%02d-%02d",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH),
        )
    }
}

private fun parseChatTimeMillis(raw: String): Long? {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null
    // Numeric input: epoch milliseconds, or epoch seconds scaled to milliseconds.
    trimmed.toLongOrNull()?.let { num ->
        return when {
            // Values of 13 or more digits are taken as milliseconds, and values from 10 digits up
            // are taken as seconds and scaled. Smaller numbers return null from the whole
            // function, because this return leaves parseChatTimeMillis rather than only the let
            // block.
            num >= 1_000_000_000_000L -> num
            num >= 1_000_000_000L -> num * 1000L
            else -> null
        }
    }
    // Slashes are turned into dashes for the space-separated patterns. Patterns containing T get
    // the trimmed input unchanged.
    val normalized = trimmed.replace('/', '-')
    // Tried in order, most specific first, with the first successful parse winning; the offset
    // patterns must come before the plain T pattern.
    val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy/MM/dd HH:mm:ss",
        "yyyy/MM/dd HH:mm",
    )
    for (pattern in patterns) {
        // Non-lenient parsing rejects out-of-range fields instead of rolling them over.
        // runCatching turns a parse exception into null, so the loop moves on to the next pattern.
        val parsed = runCatching {
            SimpleDateFormat(pattern, Locale.CHINA).apply { isLenient = false }.parse(
                if (pattern.contains('T')) trimmed else normalized.replace('T', ' '),
            )
        }.getOrNull()
        // Patterns without an offset are read in the device's default time zone.
        if (parsed != null) return parsed.time
    }
    // Reached when no pattern matches; formatChatTime then falls back to trimming the raw string.
    return null
}

/*
 * Keeps three parameterless composable lambdas as fields of one singleton object, so each is
 * created once and shared by every caller. They are a title text, a vector settings icon and an
 * image icon. None reads state, and all take their colour from TitleColor, so changing that value
 * restyles the whole set.
 */
/** Static composable lambdas used by the message hub screen. */
internal object ComposableSingletonsMessageHubScreen {

    // Screen title.
    @JvmField
    val `lambda--1476366945`: @Composable() () -> Unit = @Composable {
        // The size is in sp, so the title grows with the system font scale, while both icons stay
        // at a fixed 22 dp.
        Text(
            text = "消息",
            color = TitleColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    // Message settings icon.
    @JvmField
    val `lambda--252919704`: @Composable() () -> Unit = @Composable {
        // Uses a Material vector with Icon's own tint instead of a drawable with a ColorFilter.
        // The 22 dp size matches the image icon below.
        Icon(
            imageVector = Icons.Outlined.Settings,
            contentDescription = "消息设置",
            modifier = Modifier.size(22.dp),
            tint = TitleColor
        )
    }

    // "Mark all as read" icon.
    @JvmField
    val `lambda--29911631`: @Composable() () -> Unit = @Composable {
        // Uses the same drawable, size, scaling and tint as the icon in the message center object.
        // The two copies are separate, so a change to one does not reach the other.
        Image(
            painter = painterResource(id = R.drawable.ic_message_mark_all_read),
            contentDescription = "全部已读",
            modifier = Modifier.size(22.dp),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(TitleColor)
        )
    }
}

/*
 * Draws one conversation row of a lazy list from its index. Opening the row first clears that
 * conversation's local unread count and then calls onOpenChat with the same id. Deleting writes
 * the item into the shared deleteTarget state.
 */
private class ConversationItemContent(
        private val items: List<ChatConversationItem>,
        private val vm: MessageHubViewModel,
        private val onOpenChat: (Long) -> Unit,
        private val deleteTarget: MutableState<ChatConversationItem?>,
    ) {
        @Composable
        fun invoke(scope: LazyItemScope, index: Int) {
            val item = items[index]
            // The callbacks are remembered, so each lambda is reused across recompositions until
            // one of its keys changes.
            ConversationRow(
                item,
                remember(vm, item, onOpenChat) {
                    {
                        vm.clearChatUnreadLocal(item.conversation_id)
                        onOpenChat(item.conversation_id)
                    }
                },
                remember(item) { { deleteTarget.value = item } },
            )
        }
    }
