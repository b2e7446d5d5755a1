/*
 * Builds ExoPlayer instances that read media through one shared, lazily created SimpleCache on
 * disk, so playing the same remote video again can be served from local storage. createPlayer puts
 * an HTTP data source behind a CacheDataSource, and building that source is what first creates the
 * cache. sizeBytes measures the cache directory and clear releases the cache and deletes its
 * files. After clear, the next createPlayer builds a fresh cache in the same directory.
 */
package com.telrelia.app.media

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.telrelia.app.config.EnvStorage
import java.io.File

/**
 * Disk cache for remote video playback.
 */
@OptIn(UnstableApi::class)
object VideoPlaybackCache {

    private const val DIR_NAME = "exo_video"
    /**
     * 512 * 1024 * 1024 = 536,870,912 bytes, the size at which the least-recently-used evictor
     * starts dropping cached content.
     */
    private const val MAX_BYTES = 512L * 1024L * 1024L

    /**
     * Volatile so the unlocked fast-path read in simpleCache sees a cache published by another
     * thread.
     */
    @Volatile
    private var cache: SimpleCache? = null

    fun createPlayer(context: Context): ExoPlayer {
        val app = context.applicationContext
        val dataSourceFactory = dataSourceFactory(app)
        val mediaSourceFactory = DefaultMediaSourceFactory(app)
            .setDataSourceFactory(dataSourceFactory)
        return ExoPlayer.Builder(app)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
    }

    fun sizeBytes(context: Context): Long {
        val dir = cacheDir(context)
        // Counts every regular file under the directory, so the figure reflects what is on disk
        // rather than the cache's own accounting.
        return dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    fun clear(context: Context) {
        synchronized(this) {
            // Releasing first stops the open SimpleCache from holding the directory; release
            // errors are swallowed so the deletion still runs.
            runCatching { cache?.release() }
            cache = null
            cacheDir(context).deleteRecursively()
        }
    }

    private fun cacheDir(context: Context): File =
        EnvStorage.cacheDir(context, DIR_NAME)

    private fun dataSourceFactory(context: Context): CacheDataSource.Factory {
        val upstream = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
        val http = DefaultDataSource.Factory(context.applicationContext, upstream)
        return CacheDataSource.Factory()
            .setCache(simpleCache(context))
            .setUpstreamDataSourceFactory(http)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    private fun simpleCache(context: Context): SimpleCache {
        // Double-checked locking: the first check skips the lock once the cache exists, and the
        // second check, inside the lock, stops two threads from each building a SimpleCache on the
        // same directory.
        cache?.let { return it }
        synchronized(this) {
            cache?.let { return it }
            val dir = cacheDir(context)
            dir.mkdirs()
            val evictor = LeastRecentlyUsedCacheEvictor(MAX_BYTES)
            val db = StandaloneDatabaseProvider(context.applicationContext)
            val created = SimpleCache(dir, evictor, db)
            cache = created
            return created
        }
    }
}
