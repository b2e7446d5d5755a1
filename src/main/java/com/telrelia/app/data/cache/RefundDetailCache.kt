/*
 * Holds at most one refund detail in memory, matched by the stored id, the record's refund_id or
 * its trimmed refund_no read as a number. load checks the cache, rechecks under a mutex, then
 * fetches from OrderRepository and stores the result. prefetch runs load in the background.
 */
package com.telrelia.app.data.cache

import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 单条售后详情 — 进程内缓存。
 * 只缓存一条。
 */
object RefundDetailCache {
    @Volatile private var cached: TradeOrderData? = null
    @Volatile private var cachedId: Long = 0L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    @Synchronized
    fun peek(refundId: Long): TradeOrderData? {
        if (refundId <= 0) return null
        // A record matching none of the three keys is left in place, not evicted.
        val d = cached ?: return null
        return if (cachedId == refundId || d.refund_id == refundId ||
            d.refund_no.trim().toLongOrNull() == refundId
        ) d else null
    }

    /**
     * Overwrites the single slot. Ids of zero or less are ignored.
     */
    @Synchronized
    fun put(refundId: Long, data: TradeOrderData) {
        if (refundId <= 0) return
        cachedId = refundId
        cached = data
    }

    /**
     * Zero clears the cache outright. Any other id clears it only when it matches as in peek, so
     * invalidate(7) keeps a cached refund 5.
     */
    fun invalidate(refundId: Long = 0L) {
        if (refundId == 0L) {
            cachedId = 0L
            cached = null
            return
        }
        val d = cached
        if (cachedId == refundId || d?.refund_id == refundId ||
            d?.refund_no?.trim()?.toLongOrNull() == refundId
        ) {
            cachedId = 0L
            cached = null
        }
    }

    fun prefetch(refundId: Long, repo: OrderRepository = OrderRepository()) {
        if (refundId <= 0 || peek(refundId) != null) return
        // Failures are dropped, so a failed prefetch just leaves the cache unfilled.
        scope.launch { runCatching { load(repo, refundId) } }
    }

    suspend fun load(repo: OrderRepository, refundId: Long, forceNetwork: Boolean = false): TradeOrderData {
        require(refundId > 0) { "退款无效" }
        if (!forceNetwork) peek(refundId)?.let { return it }
        mutex.withLock {
            // Another caller may have filled the cache while we waited for the lock
            if (!forceNetwork) peek(refundId)?.let { return it }
            val fresh = repo.refundDetail(refundId)
            put(refundId, fresh)
            // A request for 3 answered with refund_id 9 is stored again, so cachedId becomes 9.
            if (fresh.refund_id > 0 && fresh.refund_id != refundId) {
                put(fresh.refund_id, fresh)
            }
            return fresh
        }
    }
}
