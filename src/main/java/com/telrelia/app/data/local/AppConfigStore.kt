/*
 * Keeps the backend app configuration in memory and derives three observable values from it:
 * search keywords and two visibility switches. refresh is the only writer. One caller installs a
 * shared CompletableDeferred, performs the request, publishes the config with its derived values,
 * and completes the deferred so concurrent callers receive the same result or exception. peek and
 * searchKeywords read the current values synchronously, and ensureLoaded fetches only when nothing
 * is cached.
 */
package com.telrelia.app.data.local

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.AppConfigData
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 应用配置缓存（拉取后落地内存）。
 * 目前用途：
 *  1. 搜索热搜 [searchKeywords]，来自后台 search_keyword 字段。
 *  2. 判断商品详情左下角"我想要"按钮是否显示，来自后台
 *     info_detail_want_button.android（"0" 隐藏 / 其它显示）。
 *  3. 交易订单入口是否显示，来自后台 trade_order.android。
 *
 * 使用方式：
 *  - 业务调用 [peek]：命中即返回缓存值；未命中返回 null，由调用方降级到默认态；
 *  - 业务调用 [refresh]：主动刷新。
 */
object AppConfigStore {

    /**
     * Guards inFlight and the publishing of new values; it is never held during the network call,
     * so waiting callers block only on the deferred.
     */
    private val mutex = Mutex()
    private val _config = MutableStateFlow<AppConfigData?>(null)

    /** 全量缓存（首次拉取完成前为 null） */
    val configFlow: StateFlow<AppConfigData?> = _config.asStateFlow()

    private val _searchKeywords = MutableStateFlow<List<String>>(emptyList())
    /** 后台 search_keyword 解析后的热搜关键词列表 */
    val searchKeywordsFlow: StateFlow<List<String>> = _searchKeywords.asStateFlow()

    /**
     * Stays true until a successful response arrives, so a pending or failed fetch leaves the
     * button visible.
     */
    private val _detailWantButtonVisible = MutableStateFlow(true)
    /**
     * 商品详情左下角"我想要"按钮的显示开关。
     * 后台值未下发前保持 true。
     */
    val detailWantButtonVisibleFlow: StateFlow<Boolean> = _detailWantButtonVisible.asStateFlow()

    /**
     * Like the want-button flag, it stays true while no response has been applied.
     */
    private val _tradeOrderVisible = MutableStateFlow(true)
    /**
     * [AppConfigData.trade_order] 在 Android 端是否可见：
     *  - null/缺失 → 默认 true（与 [parseSwitchFlag] 兜底策略一致）。
     *  - "0" → false（后台显式关闭）；"1" 或任何非 "0" 字符串 → true。
     */
    val tradeOrderVisibleFlow: StateFlow<Boolean> = _tradeOrderVisible.asStateFlow()

    /** 同步读缓存：未命中时返回 null */
    fun peek(): AppConfigData? = _config.value

    /** 同步读热搜：未命中时返回空列表 */
    fun searchKeywords(): List<String> = _searchKeywords.value

    /**
     * Non-null only while an owner's request runs; the finally block in refresh clears it, so a
     * later refresh starts a fresh request instead of reusing an old result.
     */
    private var inFlight: CompletableDeferred<AppConfigData>? = null

    /**
     * 主动刷新：相同函数在并发场景下合并为单次请求（mutex）。
     * 走 [com.telrelia.app.data.api.ApiClient.service.appConfig] 直接调用。
     */
    suspend fun refresh(): AppConfigData {
        // 复用已在飞的请求，避免并发场景下重复打后端
        while (true) {
            // Joining a running request means a failure there is rethrown to this caller too.
            val deferred = mutex.withLock { inFlight }
            if (deferred != null) return deferred.await()
            val mine = CompletableDeferred<AppConfigData>()
            // Checks again under the lock because another caller may have become owner after the
            // read above; a caller that loses this race loops back and awaits that owner's
            // deferred.
            val isOwner = mutex.withLock {
                if (inFlight != null) false else { inFlight = mine; true }
            }
            if (isOwner) {
                try {
                    val api = TelreliaApp.instance.apiClient
                    val envelope = api.service.appConfig()
                    val data = api.unwrap(envelope)
                    // The flows are updated before the deferred completes, so callers resuming
                    // from await already see the new values.
                    mutex.withLock {
                        _config.value = data
                        _searchKeywords.value = parseSearchKeywords(data.search_keyword)
                        _detailWantButtonVisible.value =
                            parseSwitchFlag(data.info_detail_want_button?.android)
                        _tradeOrderVisible.value =
                            parseSwitchFlag(data.trade_order?.android)
                        Unit
                    }
                    mine.complete(data)
                    return data
                } catch (t: Throwable) {
                    mine.completeExceptionally(t)
                    throw t
                } finally {
                    // Runs after both return and throw; the identity check clears the slot only if
                    // it still holds this owner's deferred.
                    mutex.withLock { if (inFlight === mine) inFlight = null }
                }
            }
        }
    }

    /**
     * 静默预热：调用方只需要确保缓存就绪可读，失败不抛。
     */
    suspend fun ensureLoaded(): AppConfigData? {
        // A cached config returns without any network call; otherwise a failed refresh yields null
        // instead of an exception.
        peek()?.let { return it }
        return runCatching { refresh() }.getOrNull()
    }

    /**
     * 解析后台 search_keyword 字段：
     *  - 数组形态 → 映射为非空白字符串列表；
     *  - 字符串形态 → 以 "[" 开头时按 JSON 数组序列化（"[\"a\",\"b\"]"）解析，解析失败返回空；
     *    否则按单条热搜返回。
     *  - null / 其它类型 → 返回空，调用方负责用本地默认值兜底。
     */
    fun parseSearchKeywords(raw: JsonElement?): List<String> {
        if (raw == null || raw is JsonNull) return emptyList()
        return when (raw) {
            is JsonArray -> raw.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { s -> s.isNotBlank() } }
            is JsonPrimitive -> {
                // Example: the text ["a"," "] is parsed as JSON, and the recursive call drops the
                // blank entry, giving ["a"]; plain text like shoes gives ["shoes"].
                val text = raw.contentOrNull?.trim().orEmpty()
                if (text.isBlank()) emptyList()
                else if (text.startsWith("[")) {
                    runCatching {
                        Json.parseToJsonElement(text)
                    }.getOrNull()?.let { parsed -> parseSearchKeywords(parsed) } ?: emptyList()
                } else listOf(text)
            }
            else -> emptyList()
        }
    }

    /**
     * 解析开关类标志字段（info_detail_want_button.android / trade_order.android 等）：
     *  - null / JsonNull / 缺失 → [defaultValue]；
     *  - 字符串 "0" → false；其它（含 "1" / 任何非 "0" 字符串）→ true。
     */
    fun parseSwitchFlag(raw: JsonElement?, defaultValue: Boolean = true): Boolean {
        if (raw == null || raw is JsonNull) return defaultValue
        // A numeric 0 also has the content "0" and gives false; an object or array yields null
        // text and therefore true.
        val text = (raw as? JsonPrimitive)?.contentOrNull?.trim()
        return text != "0"
    }
}
