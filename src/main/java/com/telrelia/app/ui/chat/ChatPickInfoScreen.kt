/*
 * Picks a listing to send into a chat as an info card. Two tabs switch between the user's own
 * listings and the peer's; a keyword box filters them. The list pages on through
 * ChatPickInfoViewModel's sinceId cursor when scrolled near its end. Tapping a row opens the
 * listing; its send button posts the card, and onConfirm runs once the server has it.
 */
package com.telrelia.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.telrelia.app.data.api.MyPublishItem
import com.telrelia.app.media.firstStaticCoverUrl
import com.telrelia.app.media.listPriceText
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.ui.components.MineSubPageTopBar
import com.telrelia.app.ui.components.waterfallListFooter
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Page colours for the picker; PickGreen colours the selected tab underline, the search link and
 * the send button.
 */
private val PickPageBg = Color(0xFFF5F6F8)
private val PickTitleColor = Color(0xFF1D232F)
private val PickSubColor = Color(0xFF888888)
private val PickGreen = Color(0xFF11B658)

/**
 * [onConfirm] runs after a card was sent; [onOpenInfo] opens a listing by its info id.
 */
@Composable
fun ChatPickInfoScreen(
    conversationId: Long,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
    onOpenInfo: (Int) -> Unit = {},
    model: ChatPickInfoViewModel = viewModel(
        key = "chat_pick_$conversationId",
        factory = ChatPickInfoViewModel.Factory(conversationId),
    ),
) {
    // The State object itself, not only its current value, is passed to
    // PublishItemContent.forScreen, so row content built once can still be given the live state.
    val uiState = model.ui.collectAsState()
    val ui = uiState.value
    val listState = rememberLazyListState()
    // Keyed on model only, so the same keyword callback object is reused across recompositions and
    // BasicTextField does not see a new lambda on every keystroke.
    val onKeyword = remember(model) { KeywordChangeRef.fromViewModel(model) }
    // The row content is rebuilt only when items, onOpenInfo, model or onConfirm change. uiState
    // is the same State object for the whole composition, so it needs no key.
    val rowContent = remember(ui.items, onOpenInfo, model, onConfirm) {
        PublishItemContent.forScreen(ui.items, onOpenInfo, model, onConfirm, uiState)
    }

    // The effect restarts only when listState or model changes, so one collector watches the list
    // for the whole screen.
    LaunchedEffect(listState, model) {
        snapshotFlow {
            val info = listState.layoutInfo
            // An index of -1 means no item is visible, which keeps the near-end test false.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // This is true once the last visible index is within the final three items. For
            // example, with 20 items the check passes at index 17 but not at 16. An empty list
            // never triggers it.
            info.totalItemsCount > 0 && last >= info.totalItemsCount - 3
        }
            .distinctUntilChanged()
            .collect(LoadMoreCollector.forViewModel(model))
    }

    Scaffold(
        topBar = { MineSubPageTopBar(title = "选择商品", onBack = onBack) },
        containerColor = PickPageBg,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(Modifier.fillMaxWidth().background(Color.White)) {
                // The tab flag lives in ui.mineTab, and switching tabs goes through the view
                // model, which decides what to reload.
                PickTab("我的发布", ui.mineTab) { model.switchTab(true) }
                PickTab("TA的发布", !ui.mineTab) { model.switchTab(false) }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Typing only updates the keyword; the list is filtered when the search action
                // fires, from the keyboard's search key or from the link next to the field.
                BasicTextField(
                    value = ui.keywordInput,
                    onValueChange = onKeyword,
                    singleLine = true,
                    textStyle = TextStyle(fontSize = 14.sp, color = PickTitleColor),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { model.search() }),
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(PickPageBg)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    decorationBox = { inner ->
                        if (ui.keywordInput.isEmpty()) Text("搜索标题", color = PickSubColor, fontSize = 14.sp)
                        inner()
                    },
                )
                Text(
                    "搜索",
                    color = PickGreen,
                    fontSize = 14.sp,
                    modifier = Modifier.clickable { model.search() }.padding(start = 12.dp),
                )
            }
            // weight(1f) lets the list area take all the height left below the tabs and the search
            // bar.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when {
                    // The spinner replaces the list whenever loading is true, even if earlier
                    // items exist.
                    ui.loading -> CircularProgressIndicator(color = PickGreen, modifier = Modifier.align(Alignment.Center))
                    // With no items, the error text (or the empty hint) is shown, and tapping it
                    // calls reload.
                    ui.items.isEmpty() -> Text(
                        ui.error ?: "暂无可发送的商品",
                        color = PickSubColor,
                        fontSize = 14.sp,
                        modifier = Modifier.align(Alignment.Center).clickable { model.reload() },
                    )
                    else -> LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                        // Each row is keyed by info_id, so the ids in ui.items must be unique:
                        // LazyColumn throws when two items share a key.
                        items(
                            count = ui.items.size,
                            key = ItemKeyLookup.forKey(ui.items) { (it as MyPublishItem).info_id },
                            contentType = ItemContentTypeLookup.forContentType(ui.items, NullItemFunction.INSTANCE),
                        ) { index -> with(rowContent) { Content(index) } }
                        // The footer reads the paging flags, and a footer is shown only when the
                        // list has items.
                        waterfallListFooter(
                            loadingMore = ui.loadingMore,
                            hasMore = ui.hasMore,
                            hasItems = ui.items.isNotEmpty(),
                        )
                    }
                }
            }
        }
    }
}

/**
 * As a RowScope extension, each tab can use weight(1f), so the two tabs split the row evenly.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.PickTab(label: String, selected: Boolean, onClick: () -> Unit) {
    Column(
        Modifier
            .weight(1f)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            label,
            color = if (selected) PickTitleColor else PickSubColor,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
        // The underline stays in the layout as transparent when unselected, so both tabs keep the
        // same height and the labels do not move on switching.
        Box(
            Modifier
                .padding(top = 4.dp)
                .size(width = 20.dp, height = 2.dp)
                .background(if (selected) PickGreen else Color.Transparent),
        )
    }
}

/** One listing: cover, title, price, and a send button that shows progress while [sending]. */
@Composable
fun PickInfoRow(
    item: MyPublishItem,
    sending: Boolean,
    onOpen: () -> Unit,
    onSend: () -> Unit,
) {
    // A tap anywhere on the row opens the listing; the send button has its own clickable, which
    // takes taps within its bounds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(onClick = onOpen)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // firstStaticCoverUrl chooses between cover_url and the video cover list before the result
        // is resolved to a full URL.
        AsyncImage(
            model = resolveMediaUrl(firstStaticCoverUrl(item.cover_url, item.video_cover_urls)),
            contentDescription = null,
            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFFF0F0F0)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(item.title, color = PickTitleColor, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The price line is hidden when listPriceText returns blank.
            val price = listPriceText(item.price_min, item.price_max)
            if (price.isNotBlank()) {
                Text(price, color = Color(0xFFFF4D4F), fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
        Spacer(Modifier.width(8.dp))
        // The button ignores taps while sending, and the spinner replaces the label until sending
        // becomes false.
        Box(
            Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(PickGreen)
                .clickable(enabled = !sending, onClick = onSend)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (sending) {
                CircularProgressIndicator(color = Color.White, modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
            } else {
                Text("发送", color = Color.White, fontSize = 13.sp)
            }
        }
    }
}
