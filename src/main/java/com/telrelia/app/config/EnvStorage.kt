/*
 * Keeps each environment's local data apart. DataStore names get a suffix, and cache, files and
 * external roots get an env_<key> subfolder that is created on access.
 */
package com.telrelia.app.config

import android.content.Context

import java.io.File

object EnvStorage {
    val dataStoreSuffix: String
        get() = if (AppEnv.current.isProd) "" else "_" + AppEnv.current.key

    fun dataStoreName(base: String): String {
        return base + dataStoreSuffix
    }

    fun cacheDir(context: Context, name: String): File {
        return ensureDir(File(cacheRoot(context), name))
    }

    fun cacheRoot(context: Context): File {
        return ensureDir(File(appContext(context).cacheDir, envDirName()))
    }

    fun filesDir(context: Context, name: String): File {
        return ensureDir(File(filesRoot(context), name))
    }

    fun filesRoot(context: Context): File {
        return ensureDir(File(appContext(context).filesDir, envDirName()))
    }

    fun externalRoot(context: Context): File? {
        // Returns null, with no folder created, when getExternalFilesDir has no external storage.
        val base = appContext(context).getExternalFilesDir(null) ?: return null
        return ensureDir(File(base, envDirName()))
    }

    private fun envDirName(): String {
        return "env_" + AppEnv.current.key
    }

    private fun appContext(context: Context): Context {
        // Falls back to the given context if applicationContext is null.
        return context.applicationContext ?: context
    }

    private fun ensureDir(dir: File): File {
        if (!dir.isDirectory) {
            dir.mkdirs()
        }
        return dir
    }
}
