/*
 * Collects user behavior events, enriches each with login state and device id, and uploads them in
 * batches. Each track call launches on an IO scope, builds a JSON props object under propsMutex,
 * then appends the event to a bounded in-memory queue under queueMutex, which also arms a
 * 60-second timer. A forced flush drains the queue in batches of up to 50 through the API client.
 * The flushing flag lets only one drain run at a time, and a failed batch is put back for the
 * timer to retry. Process onStop triggers a forced flush, and exposure events are deduplicated
 * through exposeKeys.
 */
package com.telrelia.app.analytics

import android.provider.Settings
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.BehaviorBatchRequest
import com.telrelia.app.data.api.BehaviorEventRequest
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

object BehaviorTracker {

    private const val ExitFlushTimeoutMs = 2_500L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds "expose:<source>:<infoId>" keys already reported; the concurrent set lets add() act as
     * a first-seen test from any thread.
     */
    private val exposeKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private var lifecycleInstalled = false

    private val propsMutex = Mutex()
    private val queueMutex = Mutex()

    /**
     * Read once from ANDROID_ID under propsMutex; an empty result is cached too, so the lookup is
     * not repeated.
     */
    private var cachedDeviceId: String? = null

    private val queue = ArrayDeque<BehaviorEventRequest>()
    private var flushJob: Job? = null
    /**
     * Set while one coroutine drains the queue, so only one drain and upload runs at a time.
     */
    private val flushing = AtomicBoolean(false)

    private const val MaxQueueSize = 500
    private const val MaxBatchSize = 50
    private const val FlushIntervalMs = 60_000L

    fun installLifecycleFlush() {
        // Repeat calls return here without adding another observer.
        if (lifecycleInstalled) return
        lifecycleInstalled = true
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Runs when the app as a whole moves to the background, pushing queued events out.
            override fun onStop(owner: LifecycleOwner) {
                flush(force = true)
            }
        })
    }

    fun track(event: String, props: Map<String, Any?> = emptyMap()) {
        if (event.isBlank()) return
        scope.launch {
            // Any failure while building or queuing drops this event silently; the timestamp is
            // taken inside the coroutine, so it can trail the call slightly.
            runCatching {
                val app = TelreliaApp.instance
                val occurredAt = System.currentTimeMillis()
                val propsObj = buildProps(app, props)
                enqueue(
                    BehaviorEventRequest(
                        event = event,
                        ts = occurredAt,
                        props = propsObj,
                    ),
                )
            }
        }
    }

    fun trackInfoExposeBatch(source: String, items: List<InfoExposeItem>, extra: Map<String, Any?> = emptyMap()) {
        val s = source.trim()
        if (s.isBlank()) return
        if (items.isEmpty()) return

        // Each item is reported at most once per source until the cache is cleared.
        val fresh = items
            .filter { it.infoId > 0 }
            .distinctBy { it.infoId }
            .filter { exposeKeys.add("expose:$s:${it.infoId}") }
        if (fresh.isEmpty()) return

        // Entries in extra override built keys of the same name, since map plus keeps the
        // right-hand value.
        val props = mapOf(
            "source" to s,
            "info_ids" to fresh.map { it.infoId },
            "info_types" to fresh.map { it.infoType },
            "positions" to fresh.map { it.position },
            "count" to fresh.size,
        ) + extra
        track("info_expose", props)
    }

    fun trackInfoClick(infoId: Int, infoType: Int, position: Int, source: String, extra: Map<String, Any?> = emptyMap()) {
        if (infoId <= 0) return
        val props = mapOf(
            "info_id" to infoId,
            "info_type" to infoType,
            "position" to position,
            "source" to source,
        ) + extra
        track("info_click", props)
    }

    fun clearExposeCache(sourcePrefix: String? = null) {
        if (sourcePrefix.isNullOrBlank()) {
            exposeKeys.clear()
            return
        }
        // Plain prefix match on the key, so prefix "home" also clears keys of a source named
        // "homepage".
        exposeKeys.removeIf { it.startsWith("expose:$sourcePrefix") }
    }

    fun flush(force: Boolean = false) {
        // Runs asynchronously; a non-forced call returns inside flushInternal without sending
        // anything.
        scope.launch { flushInternal(force) }
    }

    fun flushAwait(timeoutMs: Long = ExitFlushTimeoutMs) {
        flush(force = true)
    }

    private suspend fun enqueue(event: BehaviorEventRequest) {
        queueMutex.withLock {
            // Drop the oldest events once the queue is full.
            while (queue.size >= MaxQueueSize) {
                queue.removeFirst()
            }
            queue.addLast(event)
            ensureFlushTimerLocked()
        }
    }

    /**
     * Must be called with queueMutex held; keeps at most one pending timer, which after 60 s runs
     * a forced flush.
     */
    private fun ensureFlushTimerLocked() {
        if (flushJob?.isActive == true) return
        flushJob = scope.launch {
            delay(FlushIntervalMs)
            queueMutex.withLock {
                if (flushJob === coroutineContext[Job]) flushJob = null
            }
            flushInternal(true)
        }
    }

    private suspend fun flushInternal(force: Boolean) {
        if (!force) return
        // Wait for a running flush to finish, giving up after the exit timeout.
        var waitedMs = 0L
        // Polls every 40 ms; after 63 failed attempts (2,520 ms) this call gives up and leaves the
        // queue to the running flush or the timer.
        while (!flushing.compareAndSet(false, true)) {
            delay(40)
            waitedMs += 40
            if (waitedMs >= ExitFlushTimeoutMs) return
        }
        try {
            while (true) {
                // Batches are taken under the lock, so events enqueued meanwhile join later
                // batches; e.g. 120 queued events go out as 50, 50 and 20.
                val batch = queueMutex.withLock {
                    if (queue.isEmpty()) {
                        flushJob?.cancel()
                        flushJob = null
                        emptyList()
                    } else {
                        val size = minOf(MaxBatchSize, queue.size)
                        List(size) { queue.removeFirst() }
                    }
                }
                if (batch.isEmpty()) return

                val result = kotlin.runCatching {
                    // NonCancellable lets a started upload finish even if the launching job is
                    // cancelled; any exception, including one from unwrapSuccess, counts as
                    // failure.
                    withContext(NonCancellable) {
                        val app = TelreliaApp.instance
                        val resp = app.apiClient.service.reportBehavior(BehaviorBatchRequest(batch))
                        app.apiClient.unwrapSuccess(resp)
                    }
                }
                if (result.isFailure) {
                    // Put the failed batch back at the head of the queue in its original order.
                    queueMutex.withLock {
                        // Reversing before addFirst restores order: batch [a,b,c] is pushed c, b,
                        // a, leaving a, b, c at the head.
                        for (e in batch.asReversed()) {
                            queue.addFirst(e)
                        }
                        // The retry waits for the timer instead of looping here on a failing
                        // request.
                        ensureFlushTimerLocked()
                    }
                    return
                }
            }
        } finally {
            // Clearing the flag lets a waiting flush proceed; the timer is then re-armed only if
            // events remain, such as ones added during the upload.
            flushing.set(false)
            queueMutex.withLock {
                if (queue.isEmpty()) {
                    flushJob?.cancel()
                    flushJob = null
                } else {
                    ensureFlushTimerLocked()
                }
            }
        }
    }

    private suspend fun buildProps(app: TelreliaApp, props: Map<String, Any?>): JsonObject = propsMutex.withLock {
        // A missing or unreadable token counts as logged out.
        val token = runCatching { app.tokenStore.tokenFlow.firstOrNull().orEmpty() }.getOrElse { "" }
        val isLogin = token.isNotBlank()
        if (cachedDeviceId == null) {
            val androidId = runCatching { Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull().orEmpty()
            cachedDeviceId = androidId
        }
        val deviceId = cachedDeviceId.orEmpty()
        buildJsonObject {
            // Fixed fields go in first, so a caller prop with the same key replaces them.
            put("is_login", JsonPrimitive(isLogin))
            if (deviceId.isNotBlank()) {
                put("device_id", JsonPrimitive(deviceId))
            }
            for ((k, v) in props) {
                val key = k.trim()
                // Blank keys and null values are dropped; strings are trimmed and kept only if
                // non-empty, and unknown types fall back to toString().
                if (key.isEmpty() || v == null) continue
                when (v) {
                    is Boolean -> put(key, JsonPrimitive(v))
                    is Number -> put(key, JsonPrimitive(v))
                    is String -> {
                        val s = v.trim()
                        if (s.isNotEmpty()) put(key, JsonPrimitive(s))
                    }
                    is List<*> -> {
                        val array = listToJsonArray(v)
                        // Null means the list was empty, so the key is omitted.
                        if (array != null) put(key, array)
                    }
                    else -> {
                        val s = v.toString().trim()
                        if (s.isNotEmpty()) put(key, JsonPrimitive(s))
                    }
                }
            }
        }
    }

    private fun listToJsonArray(value: List<*>): JsonArray? {
        // Empty lists give null so callers can omit the key; a list of only nulls or blank strings
        // still yields an empty array.
        if (value.isEmpty()) return null
        return buildJsonArray {
            for (v in value) {
                when (v) {
                    // Null elements are skipped, so positions in the array can shift relative to
                    // the input list.
                    null -> {}
                    is Boolean -> add(JsonPrimitive(v))
                    is Number -> add(JsonPrimitive(v))
                    is String -> {
                        val s = v.trim()
                        if (s.isNotEmpty()) add(JsonPrimitive(s))
                    }
                    else -> {
                        val s = v.toString().trim()
                        if (s.isNotEmpty()) add(JsonPrimitive(s))
                    }
                }
            }
        }
    }
}
