/*
 * Keeps region lists per code in a memory map and in JSON files, answering from a fresh copy and
 * otherwise running the caller's fetch. getOrFetch checks memory, then under the mutex checks
 * memory again and loads the disk file before fetching. readDisk and writeDisk move entries
 * between memory and files on the IO dispatcher.
 */
package com.telrelia.app.data.cache

import com.telrelia.app.TelreliaApp
import com.telrelia.app.config.EnvStorage
import com.telrelia.app.data.api.RegionItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/**
 * 行政区划列表按编码分别缓存：上次拉取超过 [TTL_MS] 后视为过期，会重新请求接口；
 * 结果同时保存在内存与本地磁盘，[DiskEntry.savedAtMs] 用于过期校验（见 [getOrFetch]）。
 * 所有请求共用 [mutex] 串行化。
 */
object RegionListCache {

    /** 超过七天未更新则视为过期，会尝试重新请求接口 */
    private const val TTL_MS = 7L * 24 * 60 * 60 * 1000L

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val mutex = Mutex()
    private val memory = HashMap<Long, DiskEntry>()

    private fun expired(entry: DiskEntry): Boolean =
        System.currentTimeMillis() - entry.savedAtMs > TTL_MS

    /**
     * 读缓存或拉取接口：有非空缓存且未过期则直接返回；否则调用 [fetch]，非空结果写入缓存。
     * 拉取失败时：若内存中有非空条目（即使已过期）则返回；否则若有非空磁盘条目则返回；仍无则抛出异常。
     */
    suspend fun getOrFetch(code: Long?, fetch: suspend () -> List<RegionItem>): List<RegionItem> {
        // A null code shares the slot and file of code 0, so both read and write 0.json.
        val key = code ?: 0L
        memory[key]?.let { e ->
            if (!expired(e) && e.items.isNotEmpty()) return e.items
        }
        return mutex.withLock {
            // Checked again because another caller may have filled the slot while this one waited
            // for the lock.
            memory[key]?.let { e ->
                if (!expired(e) && e.items.isNotEmpty()) return@withLock e.items
            }
            val disk = readDisk(key)
            if (disk != null) {
                // Stored even when expired so the catch branch can still fall back to it.
                memory[key] = disk
                if (!expired(disk) && disk.items.isNotEmpty()) return@withLock disk.items
            }
            try {
                val fresh = fetch()
                // An empty result is returned to the caller but never cached, so the next call
                // fetches again.
                if (fresh.isNotEmpty()) {
                    val entry = DiskEntry(System.currentTimeMillis(), fresh)
                    memory[key] = entry
                    writeDisk(key, entry)
                }
                fresh
            } catch (e: Exception) {
                memory[key]?.items?.takeIf { it.isNotEmpty() }
                    ?: disk?.items?.takeIf { it.isNotEmpty() }
                    ?: throw e
            }
        }
    }

    private fun cacheDir(): File =
        EnvStorage.filesDir(TelreliaApp.instance, "region_cache")

    private suspend fun readDisk(key: Long): DiskEntry? = withContext(Dispatchers.IO) {
        val f = File(cacheDir(), "$key.json")
        // A missing file and a file whose JSON fails to decode both yield null, which leads
        // getOrFetch to fetch.
        if (!f.isFile) return@withContext null
        runCatching {
            json.decodeFromString<DiskEntry>(f.readText())
        }.getOrNull()
    }

    private suspend fun writeDisk(key: Long, entry: DiskEntry) = withContext(Dispatchers.IO) {
        // Write failures are swallowed, and the entry stays in memory for this process.
        runCatching {
            File(cacheDir(), "$key.json").writeText(json.encodeToString(entry))
        }
    }
}

/** 落盘条目：savedAtMs 为写入时间（毫秒），items 是列表本体。 */
@Serializable
private data class DiskEntry(
  val savedAtMs: Long,
  val items: List<RegionItem> = emptyList(),
)
