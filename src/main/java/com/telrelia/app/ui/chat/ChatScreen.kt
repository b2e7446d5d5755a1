/*
 * The chat screen for one conversation: a top bar with the peer's name, the listing the chat is
 * about (with an order entry), the message list oldest first, uploads still in flight, and an
 * input bar whose "+" panel offers the media picker, a listing card and emojis. ChatViewModel
 * holds the messages and state; the screen attaches it to the realtime hub while resumed and
 * detaches on pause and on leaving. Scrolling to the top asks for an older page; a new message at
 * the end scrolls the list down. Long-press on an own message asks to recall it.
 */
package com.telrelia.app.ui.chat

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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.telrelia.app.data.api.ChatMessageItem
import com.telrelia.app.data.local.AppConfigStore
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.media.DetailMediaPreviewItem
import com.telrelia.app.media.listPriceText
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.ui.components.AppConfirmDialog
import com.telrelia.app.ui.components.MediaFullscreenPreview
import com.telrelia.app.ui.components.MineSubPageTopBar
import com.telrelia.app.ui.media.CustomMediaPickerSheet
import com.telrelia.app.ui.media.MediaPickerKind
import com.telrelia.app.ui.media.PickedMedia
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Screen colours; ChatGreenButton is reused for the order button, the loading spinner and the
 * enabled send button.
 */
private val ChatPageBg = Color(0xFFF0F1F3)
private val ChatInputBg = Color(0xFFF7F7F7)
private val ChatGreenButton = Color(0xFF11B658)
private val ChatHintColor = Color(0xFFAAAAAA)

/** 表情面板里的表情。 */
private val ChatEmojis = listOf(
    "😀", "😁", "😂", "🤣", "😊", "😍", "😘", "😎", "🤔", "😅", "😭", "😡",
    "👍", "👎", "👏", "🙏", "💪", "🤝", "👌", "✌️", "❤️", "🎉", "🌹", "☕",
)

/** 一次最多选择的图片 / 视频数。 */
private const val ChatMaxPick = 9

/**
 * onToCreateOrderEvent receives (infoId, conversationId, peerUserId), and onToRefundDetailEvent
 * and onToInviteDetailEvent are passed through to the message rows. The view model is keyed per
 * conversation id, so each conversation keeps its own instance.
 */
@Composable
fun ChatScreen(
    conversationId: Long,
    onBack: () -> Unit,
    onOpenInfo: (Int) -> Unit = {},
    onPickInfoEvent: () -> Unit = {},
    onToCreateOrderEvent: (Int, Long, Int) -> Unit = { _, _, _ -> },
    onToOrderDetailEvent: (Long) -> Unit = {},
    onToRefundDetailEvent: (Long, Long) -> Unit = { _, _ -> },
    onToInviteDetailEvent: (Long) -> Unit = {},
    onToUserProfileEvent: (Int) -> Unit = {},
    onOpenVideo: (String) -> Unit = {},
    model: ChatViewModel = viewModel(key = "chat_$conversationId", factory = ChatViewModel.Factory(conversationId)),
) {
    // The context is needed only by uploadAndSend, for reading picked URIs.
    val context = LocalContext.current
    // Read once per composition: the lazy list below must see the same list as its item content.
    val messagesState = model.messages.collectAsState()
    val messages = messagesState.value
    // As with messages, the State is kept besides its value so that the content objects built
    // below can be given it.
    val uiState = model.ui.collectAsState()
    val ui = uiState.value
    // The order button in the pinned bar shows only while this config flag is true.
    val tradeOrderVisible by AppConfigStore.tradeOrderVisibleFlow.collectAsState()
    val scope = rememberCoroutineScope()
    val orderRepo = remember { OrderRepository() }
    // The draft lives in a plain remember, not in the view model or a saveable, so it is not saved
    // across recreation.
    val draft = remember { mutableStateOf("") }
    // A non-null target opens the recall confirmation dialog at the bottom of this function.
    val recallTarget = remember { mutableStateOf<ChatMessageItem?>(null) }
    // A non-empty list opens the fullscreen preview, and closing it clears the list again.
    val mediaPreview = remember { mutableStateOf<List<DetailMediaPreviewItem>>(emptyList()) }
    val showPicker = remember { mutableStateOf(false) }
    // A negative saved index means no position was saved. It is clamped to 0 here, and the
    // first-stick effect below then jumps to the end.
    val listState = rememberLazyListState(
        model.savedListIndex.coerceAtLeast(0),
        model.savedListOffset,
    )
    val lifecycleOwner = LocalLifecycleOwner.current

    // Realtime follows the screen: attached and re-synced on every resume, released on pause and
    // when the screen leaves composition.
    DisposableEffect(lifecycleOwner, model) {
        // On resume, attachRealtime runs before onResume, so the re-sync happens with the hub
        // already connected and no message in between is missed.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    model.attachRealtime()
                    model.onResume()
                }
                Lifecycle.Event.ON_PAUSE -> model.detachRealtime()
                else -> Unit
            }
        }
        // Adding an observer to an already resumed lifecycle replays the events up to the current
        // state, so ON_RESUME also arrives right after first composition.
        lifecycleOwner.lifecycle.addObserver(observer)
        ChatLifecycleDisposable(lifecycleOwner, observer, model)
    }
    DisposableEffect(model, listState) { ChatListScrollDisposable(model, listState) }

    // A new last message (sent, received or first page) scrolls to the end; an older page
    // prepended above keeps the current position, because the last id does not change.
    val lastId = messages.lastOrNull()?.message_id ?: 0L
    // Pending uploads are rows after the messages, so the last row's index counts both lists.
    val total = messages.size + ui.pendingUploads.size
    // stuck starts from the view model's flag, so returning to a conversation already scrolled
    // does not block loading older pages.
    val stuck = remember { mutableStateOf(model.initialStickDone) }
    LaunchedEffect(lastId, ui.pendingUploads.size) {
        if (total <= 0) return@LaunchedEffect
        // The first stick jumps without animation, and only when no saved position exists; a
        // restored position is kept. Setting the flag makes every later change animate instead.
        if (!model.initialStickDone) {
            if (model.savedListIndex < 0) listState.scrollToItem(total - 1)
            model.initialStickDone = true
            stuck.value = true
        } else {
            listState.animateScrollToItem(total - 1)
        }
    }
    // Reaching the top after the first stick loads the previous page.
    LaunchedEffect(listState, ui.hasMore, ui.loadingOlder, ui.loading) {
        // The stuck gate matters because the list starts at index 0. Without it, the first page
        // would request older messages before the scroll to the end. messagesState.value is read
        // inside the snapshot so the latest list is observed.
        snapshotFlow { stuck.value && messagesState.value.isNotEmpty() && listState.firstVisibleItemIndex == 0 }
            .distinctUntilChanged()
            .collect { atTop -> if (atTop) model.loadOlder() }
    }

    // The keys cover the inputs that can change. The State holders (uiState, mediaPreview,
    // recallTarget, draft) are the same objects for the screen's lifetime, so they are not keys.
    val messageContent = remember(
        messages, model, orderRepo, scope, onOpenInfo, onToOrderDetailEvent, onToRefundDetailEvent,
        onToInviteDetailEvent, onToUserProfileEvent, onOpenVideo,
    ) {
        ChatMessageItemContent(
            messages,
            messages,
            onOpenInfo,
            onToOrderDetailEvent,
            onToRefundDetailEvent,
            scope,
            orderRepo,
            onToInviteDetailEvent,
            model,
            onToUserProfileEvent,
            uiState,
            mediaPreview,
            recallTarget,
            draft,
            onOpenVideo,
        )
    }
    // The pending-upload content is rebuilt only when the list of pending uploads changes.
    val pendingContent = remember(ui.pendingUploads) { ChatPendingUploadItemContent(ui.pendingUploads, uiState) }

    Scaffold(
        topBar = { MineSubPageTopBar(title = ui.title, onBack = onBack) },
        containerColor = ChatPageBg,
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding(),
        ) {
            // The pinned bar appears only when the conversation has a listing attached.
            ui.pinnedInfo?.let { info ->
                PinnedInfoBar(
                    cover = info.cover_url,
                    title = info.title,
                    price = listPriceText(info.price_min, info.price_max),
                    showOrder = tradeOrderVisible,
                    onOpen = { onOpenInfo(info.info_id) },
                    onOrder = { onToCreateOrderEvent(info.info_id, conversationId, ui.peerUserId) },
                )
            }
            // Tapping the message area closes the "+" panel; the null indication avoids a ripple
            // over the whole list.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clickable(interactionSource = null, indication = null) { model.closePanel() },
            ) {
                // Once any messages exist, a reload keeps the list on screen instead of swapping
                // it for the spinner or the error text.
                if (ui.loading && messages.isEmpty()) {
                    CircularProgressIndicator(color = ChatGreenButton, modifier = Modifier.align(Alignment.Center))
                } else if (ui.error != null && messages.isEmpty()) {
                    Text(ui.error, color = ChatHintColor, fontSize = 14.sp, modifier = Modifier.align(Alignment.Center))
                } else {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        // The spinner row sits above the oldest message while an older page is
                        // loading.
                        if (ui.loadingOlder) {
                            item(key = "older_loading") {
                                Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                                }
                            }
                        }
                        // The "m_" and "p_" prefixes keep message keys and pending-upload keys
                        // apart, since both share one LazyColumn.
                        items(
                            count = messages.size,
                            key = ChatScreenItemKey({ m: ChatMessageItem -> "m_${m.message_id}" }, messages),
                            contentType = ChatScreenItemContentType({ m: ChatMessageItem -> m.msg_type }, messages),
                        ) { index -> messageContent(this, index) }
                        // Pending uploads come after all messages, so in-flight media always sit
                        // at the bottom.
                        items(
                            count = ui.pendingUploads.size,
                            key = ChatScreenItemKey({ p: ChatPendingUpload -> "p_${p.id}" }, ui.pendingUploads),
                        ) { index -> pendingContent(this, index) }
                    }
                }
            }
            // Sending stays disabled for a blank draft and while a send or an upload is running.
            ChatInputBar(
                draft = draft.value,
                onDraftChange = { draft.value = it },
                sendEnabled = draft.value.isNotBlank() && !ui.sending && !ui.uploading,
                onSend = {
                    model.sendText(draft.value)
                    draft.value = ""
                },
                onTogglePanel = model::togglePanel,
            )
            // The panel sits under the input bar and follows ui.panelOpen, which togglePanel and
            // closePanel change.
            if (ui.panelOpen) {
                ChatPanel(
                    onPickMedia = { showPicker.value = true },
                    onPickInfo = {
                        model.closePanel()
                        onPickInfoEvent()
                    },
                    onEmoji = { draft.value += it },
                )
            }
        }
    }

    // The sheet allows up to ChatMaxPick items of either kind and hides both camera options.
    CustomMediaPickerSheet(
        visible = showPicker.value,
        kind = MediaPickerKind.All,
        maxSelection = ChatMaxPick,
        showTakePhoto = false,
        showTakeVideo = false,
        onDismiss = { showPicker.value = false },
        onPicked = { uris ->
            showPicker.value = false
            val videos = (uris as? PickedMedia)?.isVideo
            uris.forEachIndexed { i, uri -> model.uploadAndSend(context, uri, videos?.getOrNull(i)) }
        },
    )

    // The target is cleared before recall, so the dialog closes at once while the request runs.
    recallTarget.value?.let { target ->
        AppConfirmDialog(
            title = "撤回消息",
            message = "确定撤回这条消息吗？",
            confirmText = "撤回",
            onConfirm = {
                recallTarget.value = null
                model.recall(target.message_id)
            },
            onDismiss = { recallTarget.value = null },
        )
    }

    // The preview always opens at the first page of the list it was given.
    if (mediaPreview.value.isNotEmpty()) {
        MediaFullscreenPreview(
            pages = mediaPreview.value,
            initialPage = 0,
            onClose = { mediaPreview.value = emptyList() },
        )
    }
}

/**
 * The whole bar opens the listing; the order button has its own click target and is drawn only
 * when showOrder is true.
 */
@Composable
private fun PinnedInfoBar(
    cover: String?,
    title: String,
    price: String,
    showOrder: Boolean,
    onOpen: () -> Unit,
    onOrder: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(onClick = onOpen)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = resolveMediaUrl(cover),
            contentDescription = null,
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFFF0F0F0)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp, color = Color(0xFF1D232F), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The price line is hidden when blank, leaving the title alone in the column.
            if (price.isNotBlank()) Text(price, fontSize = 13.sp, color = Color(0xFFFF4D4F))
        }
        if (showOrder) {
            Text(
                "下单",
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(ChatGreenButton)
                    .clickable(onClick = onOrder)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
    }
}

/**
 * The field shows up to four lines, and the send label reflects sendEnabled through both its
 * colour and its clickable.
 */
@Composable
private fun ChatInputBar(
    draft: String,
    onDraftChange: (String) -> Unit,
    sendEnabled: Boolean,
    onSend: () -> Unit,
    onTogglePanel: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ChatInputBg)
            .navigationBarsPadding()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicTextField(
            value = draft,
            onValueChange = onDraftChange,
            textStyle = TextStyle(fontSize = 15.sp, color = Color(0xFF1D232F)),
            maxLines = 4,
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(6.dp))
                .background(Color.White)
                .padding(horizontal = 10.dp, vertical = 9.dp),
            decorationBox = { inner ->
                if (draft.isEmpty()) Text("说点什么…", color = ChatHintColor, fontSize = 15.sp)
                inner()
            },
        )
        // The same button opens and closes the panel through togglePanel.
        IconButton(onClick = onTogglePanel) {
            Icon(
                Icons.Filled.Add,
                contentDescription = "更多",
                modifier = Modifier.size(26.dp).clip(CircleShape),
            )
        }
        Text(
            "发送",
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(if (sendEnabled) ChatGreenButton else Color(0xFFBFE8CF))
                .clickable(enabled = sendEnabled, onClick = onSend)
                .padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}

@Composable
private fun ChatPanel(
    onPickMedia: () -> Unit,
    onPickInfo: () -> Unit,
    onEmoji: (String) -> Unit,
) {
    // The emoji item content is rebuilt whenever a new onEmoji lambda arrives.
    val emojiItem = remember(onEmoji) { EmojiPanelItem(ChatEmojis, onEmoji) }
    Column(
        Modifier
            .fillMaxWidth()
            .background(ChatInputBg)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            PanelAction("相册", onPickMedia)
            PanelAction("发送商品", onPickInfo)
        }
        // Eight fixed columns at 150 dp high: the 24 emojis fill three rows.
        LazyVerticalGrid(
            columns = GridCells.Fixed(8),
            modifier = Modifier.fillMaxWidth().height(150.dp).padding(top = 8.dp),
        ) {
            items(
                count = ChatEmojis.size,
                key = EmojiPanelItemKey({ e: String -> e }, ChatEmojis),
                contentType = EmojiPanelItemContentType({ _: String -> "emoji" }, ChatEmojis),
            ) { index -> emojiItem(this, index) }
        }
    }
}

/**
 * PanelAction draws a plain text tile used for the album and send-listing actions.
 */
@Composable
private fun PanelAction(label: String, onClick: () -> Unit) {
    Text(
        label,
        fontSize = 13.sp,
        color = Color(0xFF1D232F),
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    )
}
