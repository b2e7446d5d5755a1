/*
 * Feedback history: the user's submitted feedback, newest first, loaded page by page through
 * FeedbackRepository.list. Each row shows the text, the time and whether the platform has replied;
 * a tap opens the detail through onOpen, and the bottom button starts a new submission through
 * onCreate. The first page is fetched again whenever the page resumes, so a reply or a new entry
 * shows up on return.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.telrelia.app.data.api.FeedbackItem
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.FeedbackRepository
import com.telrelia.app.ui.components.MineSubPageTopBar
import com.telrelia.app.ui.components.collectLoadMoreAtEnd
import kotlinx.coroutines.launch

/**
 * Page size sent with every list request. The "more" check compares the loaded count with the
 * server's total, so this only sets how many rows one fetch adds.
 */
private const val FeedbackPageSize = 20

/** 反馈处理状态文字：有平台回复即为已回复 */
internal fun feedbackStatusText(item: FeedbackItem): String = when {
    // A non-blank reply is checked before status, so an item with status 0 that already has a
    // reply reads "已回复". Any status other than 0 without a reply reads "已处理".
    !item.admin_reply.isNullOrBlank() -> "已回复"
    item.status == 0 -> "待处理"
    else -> "已处理"
}

/**
 * State for the list lives in remembered values: items, the last loaded page, the server total,
 * two loading flags, the error text and a generation counter. load is the only writer of these
 * values, and the resume observer, the end-of-list trigger and the error text's tap all call it.
 * loading starts true, so the first frame shows the spinner until the first response arrives.
 */
@Composable
fun FeedbackListScreen(
    onBack: () -> Unit,
    onCreate: () -> Unit,
    onOpen: (Long) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val listState = rememberLazyListState()
    // Rows in server order. Each row key comes from feedback_id.
    var items by remember { mutableStateOf<List<FeedbackItem>>(emptyList()) }
    // 1-based number of the last page that loaded successfully. It is 0 until the first success,
    // so the first load-more would ask for page 1.
    var page by remember { mutableIntStateOf(0) }
    var total by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incremented on every reset. A coroutine that captured an older value drops its result, so a
    // slow page-3 response arriving after a resume refresh cannot append to the fresh list.
    var generation by remember { mutableIntStateOf(0) }

    // With reset true, fetches page 1 and replaces the list. Otherwise fetches page + 1 and
    // appends. A reset is never refused and supersedes any request in flight. A load-more is
    // refused while any load runs, so at most one append is pending at a time.
    fun load(reset: Boolean) {
        // Load-more is skipped while either flag is set. For example, a second end-of-list signal
        // during a pending page 2 does nothing.
        if (!reset && (loading || loadingMore)) return
        val next = if (reset) 1 else page + 1
        if (reset) {
            generation += 1
            loading = true
            // Clearing loadingMore hides the footer spinner at once, because the older append's
            // result will be dropped by the generation check.
            loadingMore = false
        } else loadingMore = true
        // Captured before launching, so the comparison below tells whether a newer reset started
        // while this request was running.
        val gen = generation
        scope.launch {
            // A thrown failure becomes a Result, so the flags below are still cleared on error.
            val result = runCatching { FeedbackRepository().list(next, FeedbackPageSize) }
            // A stale response returns without touching the flags, so the newer request's own
            // completion is what clears them.
            if (gen != generation) return@launch
            result
                .onSuccess { data ->
                    // A later page keeps what is shown and skips entries already listed.
                    items = if (reset) data.items else {
                        // Example: page 1 held ids 40..21, then a new submission 41 shifts
                        // everything down one place. Page 2 then returns 21..2, and 21 is filtered
                        // out so keys stay unique.
                        val seen = items.map { it.feedback_id }.toSet()
                        items + data.items.filter { it.feedback_id !in seen }
                    }
                    // page advances even when every returned row was a duplicate, so the next
                    // load-more moves on rather than asking for the same page again.
                    page = next
                    total = data.total
                    error = null
                }
                .onFailure { if (reset) error = mapHttpFailureMessage(it, "加载失败") }
            // Cleared on success and failure alike, so the guard in load never stays shut after a
            // finished request.
            loading = false
            loadingMore = false
        }
    }

    // Adding an observer to a lifecycle that is already resumed delivers ON_RESUME right away.
    // That event performs the first load; later resumes reload page 1.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) load(reset = true)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // total is 0 before any success, so no load-more can fire until the first page has arrived.
    val hasMore = items.size < total
    // Appending is allowed only after the initial load has finished, the list is non-empty and
    // fewer rows are loaded than the server total.
    listState.collectLoadMoreAtEnd(
        enabled = !loading && hasMore && items.isNotEmpty(),
        loadingMore = loadingMore,
        triggerKey = page,
    ) { load(reset = false) }

    Scaffold(
        topBar = { MineSubPageTopBar(title = "意见反馈", onBack = onBack) },
        bottomBar = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF5F6F8))
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Button(
                    onClick = onCreate,
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1F2733)),
                ) {
                    Text("我要反馈", fontSize = 15.sp)
                }
            }
        },
        containerColor = Color(0xFFF5F6F8),
    ) { padding ->
        val message = error
        // Branch order decides what shows. The full-screen spinner and the error appear only while
        // no rows exist. Once rows are loaded, a failed refresh leaves the old list on screen and
        // hides its error.
        when {
            loading && items.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFF11B658))
            }
            message != null && items.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                // Tapping the error text retries with a reset.
                Text(text = message, color = Color(0xFF8A9199), modifier = Modifier.clickable { load(reset = true) })
            }
            items.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(text = "暂无反馈记录", color = Color(0xFF8A9199), fontSize = 14.sp)
            }
            else -> LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item { Spacer(Modifier.height(4.dp)) }
                // LazyColumn throws on duplicate keys. The duplicate filter in load is what keeps
                // feedback_id unique here.
                items(items, key = { it.feedback_id }) { item ->
                    FeedbackListRow(item = item, onClick = { onOpen(item.feedback_id) })
                }
                // A footer spinner appears as an extra item only while an append is in flight.
                if (loadingMore) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = Color(0xFF11B658))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FeedbackListRow(item: FeedbackItem, onClick: () -> Unit) {
    // Same rule as the first branch of feedbackStatusText. Here it picks the status colour, so
    // "replied" text is coloured differently from the other two states.
    val replied = !item.admin_reply.isNullOrBlank()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .background(Color.White, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Text(
            text = item.content,
            fontSize = 15.sp,
            color = Color(0xFF1F2733),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 21.sp,
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = item.created_at?.trim().orEmpty().ifBlank { "--" },
                fontSize = 12.sp,
                color = Color(0xFF8A9199),
                modifier = Modifier.weight(1f),
            )
            // The image count and its spacer appear only when the item has at least one image.
            if (item.images.isNotEmpty()) {
                Text(text = "${item.images.size} 张图片", fontSize = 12.sp, color = Color(0xFF8A9199))
                Spacer(Modifier.padding(horizontal = 6.dp))
            }
            Text(
                text = feedbackStatusText(item),
                fontSize = 12.sp,
                color = if (replied) Color(0xFF11B658) else Color(0xFFF5A623),
            )
        }
    }
}
