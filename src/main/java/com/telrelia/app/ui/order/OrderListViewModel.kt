/*
 * Holds the state of a paged order list for a Compose screen, filtered by tab and search keyword,
 * and loads it through OrderRepository.list. reload, refresh and refreshSilent fetch the first
 * page, loadMore appends older pages, and act and remove apply single-order changes to the rows
 * already on screen. Each request captures the list key it was made for and compares it with
 * loadedKey, so a response that arrives after the user switched tab or search is dropped. Every
 * successful change is also written to cacheByKey, so returning to a key shows its last rows at
 * once while fresh data loads.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.toApiException
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast
import kotlinx.coroutines.launch
import retrofit2.HttpException

class OrderListViewModel(
    private val repo: OrderRepository = OrderRepository(),
) : ViewModel() {

    /**
     * True only during a first load with nothing cached, when the screen has no rows to show
     * behind a spinner.
     */
    var loading by mutableStateOf(false)
        private set
    /** 刷新中，不盖住列表 */
    var refreshing by mutableStateOf(false)
        private set
    var loadingMore by mutableStateOf(false)
        private set
    var hasMore by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var items by mutableStateOf<List<TradeOrderData>>(emptyList())
        private set
    /**
     * Key of the order whose action is running, or 0 when idle; act and remove do nothing while it
     * is non-zero, so only one action runs at a time.
     */
    var actingKey by mutableLongStateOf(0L)
        private set

    /**
     * The list key the screen currently wants; async results with a different captured key are
     * ignored.
     */
    private var loadedKey: String? = null
    /**
     * Raised by each silent refresh so that only the newest silent response may apply its result.
     */
    private var silentRefreshGen = 0

    private data class CachedList(val items: List<TradeOrderData>, val hasMore: Boolean)

    /**
     * One entry per tab and keyword combination visited; entries are overwritten but never
     * removed.
     */
    private val cacheByKey = mutableMapOf<String, CachedList>()

    val repository get() = repo

    /** 同 Tab/搜索且列表非空则不请求；否则重新加载 */
    fun loadIfStale(tabIndex: Int, keyword: String): Boolean {
        val key = listKey(tabIndex, keyword)
        // For example, returning to the same tab and keyword while rows are shown returns false
        // and sends no request.
        if (loadedKey == key && items.isNotEmpty()) return false
        reload(tabIndex, keyword)
        return true
    }

    fun reload(tabIndex: Int, keyword: String) {
        val key = listKey(tabIndex, keyword)
        loadedKey = key
        error = null
        hasMore = true
        val cached = cacheByKey[key]
        // Cached rows are shown immediately, and refreshing is set instead of loading so the list
        // stays visible while it updates.
        if (cached != null && cached.items.isNotEmpty()) {
            items = cached.items
            hasMore = cached.hasMore
            loading = false
            refreshing = true
        } else {
            items = emptyList()
            loading = true
            refreshing = false
        }
        val status = orderListTabs.getOrNull(tabIndex)?.statusQuery
        val q = keyword.trim().ifBlank { null }
        viewModelScope.launch {
            runCatching { repo.list(status = status, keyword = q) }
                .onSuccess { resp ->
                    if (loadedKey == key) {
                        items = resp.list
                        hasMore = resp.has_more
                        cacheByKey[key] = CachedList(resp.list, resp.has_more)
                        error = null
                    }
                }
                .onFailure { e ->
                    if (loadedKey == key) {
                        // A failure becomes a full-screen error only when there are no rows;
                        // otherwise a toast is shown and the old rows stay.
                        if (items.isEmpty()) error = repo.friendlyError(e, "加载失败")
                        else AppToast.show(repo.friendlyError(e, "刷新失败"))
                    }
                }
            // Without this check, an outdated request for another key would clear the flags of the
            // load that replaced it.
            if (loadedKey == key) {
                loading = false
                refreshing = false
            }
        }
    }

    /** 刷新当前 Tab */
    fun refresh(tabIndex: Int, keyword: String) {
        // Skipped while any first-page fetch runs; unlike reload, it keeps the current rows and
        // does not read the cache.
        if (refreshing || loading) return
        val key = listKey(tabIndex, keyword)
        loadedKey = key
        refreshing = true
        error = null
        val status = orderListTabs.getOrNull(tabIndex)?.statusQuery
        val q = keyword.trim().ifBlank { null }
        viewModelScope.launch {
            runCatching { repo.list(status = status, keyword = q) }
                .onSuccess { resp ->
                    if (loadedKey == key) {
                        items = resp.list
                        hasMore = resp.has_more
                        cacheByKey[key] = CachedList(resp.list, resp.has_more)
                        error = null
                    }
                }
                .onFailure { e ->
                    if (loadedKey == key) {
                        if (items.isEmpty()) error = repo.friendlyError(e, "加载失败")
                        else AppToast.show(repo.friendlyError(e, "刷新失败"))
                    }
                }
            if (loadedKey == key) refreshing = false
        }
    }

    /**
     * 静默刷新：不全屏转圈；结果回来后在列头覆盖 API 返回并保留此前分页加载的老单。
     */
    fun refreshSilent(tabIndex: Int, keyword: String) {
        val key = listKey(tabIndex, keyword)
        // Runs only when this key is already on screen with rows and no other first-page fetch is
        // running.
        if (loadedKey != key || items.isEmpty() || loading || refreshing) return
        val status = orderListTabs.getOrNull(tabIndex)?.statusQuery
        val q = keyword.trim().ifBlank { null }
        val gen = ++silentRefreshGen
        // Taken at launch, so the comparison below is against the list as it was when the request
        // started.
        val beforeFp = listFingerprint(items)
        viewModelScope.launch {
            runCatching { repo.list(status = status, keyword = q) }
                .onSuccess { resp ->
                    if (loadedKey != key || gen != silentRefreshGen) return@onSuccess
                    val newHead = resp.list
                    // Keys of 0 or less are left out of every key set here.
                    val headKeys = newHead.mapNotNull { orderKey(it).takeIf { k -> k > 0L } }.toSet()
                    val apiSpan = newHead.size.coerceAtLeast(1)
                    // The same number of leading old rows is treated as the replaced head; an
                    // empty response still covers one row. Example: old [A,B,C,D], response
                    // [B',A'] gives extras [C,D] and merged [B',A',C,D].
                    val oldHeadKeys = items.take(apiSpan).mapNotNull { orderKey(it).takeIf { k -> k > 0L } }.toSet()
                    // Old head rows older than the response's oldest row were pushed down by new
                    // orders and are kept while more pages follow; without them the response is
                    // the whole list.
                    val headFloor = headKeys.minOrNull() ?: 0L
                    val extrasFromTail = items.filter { o ->
                        val k = orderKey(o)
                        k > 0L && k !in headKeys && (k !in oldHeadKeys || (resp.has_more && k < headFloor))
                    }
                    val merged = newHead + extrasFromTail
                    val mergedFp = listFingerprint(merged)
                    // Older rows kept from the tail imply more pages, so paging stays enabled even
                    // if the API says has_more is false.
                    val hasMoreChanged = resp.has_more || extrasFromTail.isNotEmpty()
                    // When neither the fingerprint nor hasMore would change, state is left
                    // untouched and the list is not reassigned.
                    if (mergedFp == beforeFp && hasMoreChanged == hasMore) {
                        return@onSuccess
                    }
                    items = merged
                    hasMore = resp.has_more || extrasFromTail.isNotEmpty()
                    cacheByKey[key] = CachedList(merged, hasMore)
                }
        }
    }

    fun loadMore(tabIndex: Int, keyword: String) {
        if (loadingMore || !hasMore) return
        val last = items.lastOrNull() ?: return
        // The last row's key is the paging cursor; with no rows or a non-positive key, no page is
        // requested.
        val before = orderKey(last).takeIf { it > 0 } ?: return
        val key = listKey(tabIndex, keyword)
        val status = orderListTabs.getOrNull(tabIndex)?.statusQuery
        val q = keyword.trim().ifBlank { null }
        viewModelScope.launch {
            loadingMore = true
            runCatching {
                repo.list(
                    status = status,
                    keyword = q,
                    beforeId = before,
                )
            }.onSuccess { resp ->
                if (loadedKey == key) {
                    // Appends to whatever rows are current when the response arrives.
                    val merged = items + resp.list
                    items = merged
                    hasMore = resp.has_more
                    cacheByKey[key] = CachedList(merged, resp.has_more)
                }
            }
            // runCatching absorbs failures, so this line always runs and a failed page can be
            // retried.
            loadingMore = false
        }
    }

    fun act(
        order: TradeOrderData,
        tabIndex: Int,
        okMessage: String,
        after: (TradeOrderData) -> Unit = {},
        onSellerPayeeRequired: () -> Unit = {},
        block: suspend () -> TradeOrderData,
    ) {
        val key = orderKey(order)
        if (actingKey != 0L || key <= 0) return
        viewModelScope.launch {
            actingKey = key
            runCatching { block() }
                .onSuccess { updated ->
                    if (okMessage.isNotBlank()) AppToast.show(okMessage)
                    // If the returned order has no positive key, the row is matched by the
                    // original order's key.
                    val newKey = orderKey(updated).takeIf { it > 0 } ?: key
                    val tab = orderListTabs.getOrNull(tabIndex)
                    // When the updated order no longer matches the current tab, its row is
                    // removed; otherwise it replaces the old row in place.
                    items = if (tab != null && !tab.matches(updated)) {
                        items.filterNot { orderKey(it) == newKey }
                    } else {
                        items.map { if (orderKey(it) == newKey) updated else it }
                    }
                    // The cache entry is written under loadedKey, the key whose rows are on
                    // screen.
                    loadedKey?.let { cacheByKey[it] = CachedList(items, hasMore) }
                    after(updated)
                }
                .onFailure { e ->
                    val err = (e as? HttpException)?.toApiException("操作失败") ?: e
                    AppToast.show(repo.friendlyError(err, "操作失败"))
                    // This callback fires only when the user's role on the order is seller.
                    if (err.isPayeeRequired() && order.my_role == "seller") {
                        onSellerPayeeRequired()
                    }
                }
            // Cleared after success or failure alike, which allows the next action to start.
            actingKey = 0L
        }
    }

    fun remove(orderKey: Long, okMessage: String, block: suspend () -> Unit) {
        if (actingKey != 0L || orderKey <= 0) return
        viewModelScope.launch {
            actingKey = orderKey
            runCatching { block() }
                .onSuccess {
                    AppToast.show(okMessage)
                    // The parameter orderKey is compared with the orderKey function's result for
                    // each row.
                    items = items.filterNot { orderKey(it) == orderKey }
                    loadedKey?.let { cacheByKey[it] = CachedList(items, hasMore) }
                }
                .onFailure { e -> AppToast.show(repo.friendlyError(e, "操作失败")) }
            actingKey = 0L
        }
    }

    fun friendlyError(e: Throwable, fallback: String) = repo.friendlyError(e, fallback)

    /**
     * Example: tab 1 with keyword " abc " gives "1|abc", so surrounding spaces do not create a
     * separate cache entry.
     */
    private fun listKey(tabIndex: Int, keyword: String) = "$tabIndex|${keyword.trim()}"

    /**
     * Any change in these fields between the old and merged lists makes refreshSilent apply its
     * result.
     */
    private fun listFingerprint(list: List<TradeOrderData>): String =
        list.joinToString("|") { o ->
            "${orderKey(o)}:${o.updated_at.orEmpty()}:${o.status}:${o.refund_status}:${o.refund_amount}:${o.pending_refund_amount}:${o.can_pay}:${o.can_ship}:${o.can_confirm_receipt}:${o.can_refund}:${o.can_update_refund}"
        }
}
