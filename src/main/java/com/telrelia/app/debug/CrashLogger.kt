/*
 * Records uncaught exceptions to disk and reads back crash, startup and system exit records for
 * display. install should run once, early: it first logs any crash file and abnormal system exit
 * left by the previous run, then replaces the default uncaught-exception handler. The new handler
 * builds a text report, writes it synchronously to every crash target and passes the throwable on
 * to the previous handler. Crash targets are the crash/last_crash.txt files under each root
 * EnvStorage returns, and the readers pick the newest non-empty one. Exit records come from
 * ActivityManager's historical exit reasons, which exist on Android 11 and later.
 */
package com.telrelia.app.debug

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import com.telrelia.app.config.EnvStorage
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 全局未捕获异常落盘：在 handler 内同步写入各存储根目录下的 `crash/last_crash.txt`，
 * 启动信息写入 `crash/last_startup.txt`。
 */
object CrashLogger {
    private const val TAG = "ZhsCrash"
    private const val DIR = "crash"
    private const val FILE = "last_crash.txt"
    private const val STARTUP_FILE = "last_startup.txt"
    /**
     * Default number of system exit records that readProcessExitInfoBlock asks for.
     */
    private const val DEFAULT_EXIT_INFO_COUNT = 5
    /**
     * Cap on the characters kept from one exit trace; anything beyond it is replaced by a
     * truncation marker.
     */
    private const val MAX_EXIT_TRACE_CHARS = 32_000

    /**
     * Guards install so that a second or later call returns at once and never stacks another
     * handler over the first.
     */
    @Volatile
    private var installed = false

    fun install(context: Context) {
        if (installed) return
        installed = true
        // The handler captures this context; the given context is used only when
        // applicationContext is null.
        var appContext = context.applicationContext ?: context

        // This read happens before the new handler is installed, so what is logged comes from the
        // previous run; a blank file is skipped.
        readLastCrash(appContext)?.takeIf { it.isNotBlank() }?.let { previous ->
            Log.e(TAG, "Previous crash on last run:\n$previous")
        }
        readLatestAbnormalExit(appContext)?.let { exit ->
            Log.e(TAG, "Previous abnormal exit on last run:\n$exit")
        }

        // The previous handler is captured before replacement so that the new one can chain to it.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val safeThread = thread ?: Thread.currentThread()
            val safeThrowable = throwable
                ?: RuntimeException("Unknown crash (null throwable)")

            Log.e(TAG, "Uncaught on ${safeThread.name}", safeThrowable)

            // For this known case the handler returns without writing a report or calling the
            // previous handler, so this handler does not end the process; the throwing thread
            // still terminates.
            if (isKnownSignalRStopNpe(safeThrowable)) {
                Log.w(TAG, "忽略已知 SignalR 空指针（chat 连接未建立，不影响 App）")
                return@setDefaultUncaughtExceptionHandler
            }

            // Report building and saving are wrapped so that a failure here is only logged and the
            // hand-off to the previous handler below still runs.
            try {
                appContext = appContext.applicationContext ?: appContext
                val report = buildReport(appContext, safeThread, safeThrowable)
                Log.e(TAG, report, safeThrowable)
                val saved = saveSync(appContext, report)
                Log.e(TAG, "crash log saved=$saved paths=${crashFilePaths(appContext)}")
            } catch (e: Throwable) {
                Log.e(TAG, "CrashLogger failed while handling crash", e)
            }

            // Passing the throwable to the previous handler keeps the platform's normal crash
            // handling. With no previous handler, or if it throws, the process is killed directly.
            try {
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(safeThread, safeThrowable)
                } else {
                    killProcessAndExit()
                }
            } catch (_: Throwable) {
                killProcessAndExit()
            }
        }
    }

    /**
     * 识别 SignalR `Transport.stop()` 内部的已知空指针（chat 连接未建立时出现）。
     */
    private fun isKnownSignalRStopNpe(throwable: Throwable): Boolean {
        // Both checks must pass: the throwable is an NPE whose message mentions Transport.stop(),
        // and at least one stack frame belongs to a com.microsoft.signalr class. An NPE with that
        // message but no such frame is still recorded as a crash.
        val npe = throwable as? NullPointerException ?: return false
        val msg = npe.message ?: ""
        if (!msg.contains("Transport.stop()")) return false
        return npe.stackTrace.any { it.className.startsWith("com.microsoft.signalr.") }
    }

    /** 记录本次启动时间与应用信息。 */
    fun markStartup(context: Context) {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // across threads.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val report = buildString {
            appendLine("startup=$time")
            append(appInfoBlock(context))
        }
        // Each call overwrites the previous startup record, so only the latest launch is kept.
        writeSync(startupFile(context), report)
        Log.i(TAG, "startup marked at ${startupFile(context).absolutePath}")
    }

    fun readLastCrash(context: Context): String? {
        // Picks the most recently modified non-empty target. For example, if the files-root copy
        // is older than the cache copy, the cache copy is read. Returns null when no target has
        // content or when the text is blank after trimming.
        val newest = crashTargets(context)
            .filter { it.exists() && it.length() > 0 }
            .maxByOrNull { it.lastModified() }
            ?: return null
        return runCatching { newest.readText() }.getOrNull()?.trim()?.takeIf { it.isNotBlank() }
    }

    fun readStartupInfo(context: Context): String? {
        val file = startupFile(context)
        if (!file.exists()) return null
        return runCatching { file.readText() }.getOrNull()?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * 读取系统保留的最近退出记录（Android 11+）。
     * 可捕获 native 崩溃、ANR、被系统杀进程等 Java 写不进来的退出。
     */
    fun readProcessExitInfoBlock(context: Context, maxEntries: Int = DEFAULT_EXIT_INFO_COUNT): String {
        // Every failure path returns a readable note instead of null, so the result can always be
        // shown as text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "（Android 11 以下无 ApplicationExitInfo，请用 adb logcat）"
        }
        val activityManager = context.getSystemService(ActivityManager::class.java)
            ?: return "（无法获取 ActivityManager）"
        val exitInfos = runCatching {
            // Pid 0 asks for records from any process of this package, newest first, up to
            // maxEntries of them.
            activityManager.getHistoricalProcessExitReasons(context.packageName, 0, maxEntries)
        }.getOrElse { throwable ->
            return "（读取失败: ${throwable.message ?: throwable.javaClass.simpleName}）"
        }
        if (exitInfos.isEmpty()) {
            return "（系统暂无退出记录）"
        }
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return exitInfos.joinToString("\n---\n") { info ->
            formatExitInfo(info, time, includeTrace = true)
        }
    }

    /** 最近一次异常退出（Java 崩溃/ANR/native/被系统结束）。 */
    fun readLatestAbnormalExit(context: Context): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val activityManager = context.getSystemService(ActivityManager::class.java) ?: return null
        val latest = runCatching {
            // Only the single newest record is examined. If the last exit was normal, for example
            // USER_REQUESTED, null is returned even when an older record is a crash.
            activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 1).firstOrNull()
        }.getOrNull() ?: return null
        if (!isAbnormalExit(latest)) return null
        return formatExitInfo(latest, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()), includeTrace = false)
    }

    fun clearLastCrash(context: Context) {
        // Deletion failures are ignored, and crashTargets recreates the crash directories while
        // building the list.
        crashTargets(context).forEach { runCatching { it.delete() } }
    }

    fun readLastCrashModifiedMs(context: Context): Long {
        // Returns 0L when no target has content.
        return crashTargets(context)
            .filter { it.exists() && it.length() > 0 }
            .maxOfOrNull { it.lastModified() } ?: 0L
    }

    /**
     * error throws IllegalStateException, which reaches the installed handler if nothing catches
     * it.
     */
    fun throwTestCrash(): Nothing = error("CrashLogger test crash")

    fun appInfoBlock(context: Context? = null): String {
        return buildString {
            // Without a context the package line reads unknown; every other line uses fixed values
            // or Build fields.
            appendLine("app=${context?.packageName ?: "unknown"}")
            appendLine("version=1.0.0 (1)")
            appendLine("buildType=release")
            appendLine("api=https://api.app.example")
            appendLine("upload=https://img.app.example")
            appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("android=${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        }
    }

    fun crashFilePaths(context: Context): String =
        crashTargets(context).joinToString("\n") { it.absolutePath }

    private fun crashTargets(context: Context): List<File> = buildList {
        // The files and cache roots are always targets, and the external root is added only when
        // EnvStorage returns one, so the list has two or three entries.
        add(crashFile(EnvStorage.filesRoot(context)))
        add(crashFile(EnvStorage.cacheRoot(context)))
        EnvStorage.externalRoot(context)?.let { add(crashFile(it)) }
    }

    private fun startupFile(context: Context): File =
        File(EnvStorage.filesDir(context, DIR), STARTUP_FILE)

    /** 先建好 crash 目录，再返回其中的崩溃日志文件。 */
    private fun crashFile(root: File): File =
        File(root, DIR).apply { mkdirs() }.resolve(FILE)

    private fun saveSync(context: Context, content: String): Boolean {
        var written = false
        // Every target is attempted even after one succeeds. The result is true if at least one
        // write succeeded, so one unwritable root does not lose the report.
        for (target in crashTargets(context)) {
            if (writeSync(target, content)) written = true
        }
        return written
    }

    private fun writeSync(file: File, content: String): Boolean {
        return try {
            file.parentFile?.mkdirs()
            // Mode rw creates the file if it is absent. Truncating to zero first stops a shorter
            // report from leaving behind the tail of a longer old one. fd.sync forces the bytes to
            // storage before the method returns.
            RandomAccessFile(file, "rw").use { raf ->
                raf.setLength(0)
                raf.write(content.toByteArray(Charsets.UTF_8))
                raf.fd.sync()
            }
            true
        } catch (e: Throwable) {
            Log.e(TAG, "write failed: ${file.absolutePath}", e)
            false
        }
    }

    private fun buildReport(context: Context, thread: Thread?, throwable: Throwable): String {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        return buildString {
            appendLine("=== 知回收崩溃报告 ===")
            appendLine("time=$time")
            append(appInfoBlock(context))
            appendLine("thread=${thread?.name ?: "unknown"}")
            appendLine()
            appendLine(throwable.stackTraceToString())
            // Walks the cause chain until a null cause, adding a Caused by header with each
            // cause's class name and message before its trace.
            var cause = throwable.cause
            while (cause != null) {
                appendLine()
                appendLine("Caused by: ${cause.javaClass.name}: ${cause.message}")
                appendLine(cause.stackTraceToString())
                cause = cause.cause
            }
        }
    }

    private fun killProcessAndExit() {
        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(10)
    }

    private fun formatExitInfo(
        info: ApplicationExitInfo,
        formatter: SimpleDateFormat,
        includeTrace: Boolean,
    ): String = buildString {
        appendLine("time=${formatter.format(Date(info.timestamp))}")
        appendLine("reason=${exitReasonLabel(info.reason)} (${info.reason})")
        appendLine("status=${info.status}")
        appendLine("importance=${info.importance}")
        appendLine("pid=${info.pid}")
        info.description?.takeIf { it.isNotBlank() }?.let { appendLine("description=$it") }
        // readProcessExitInfoBlock asks for traces, while readLatestAbnormalExit does not.
        if (includeTrace) {
            readLimitedExitTrace(info)?.let { trace ->
                appendLine()
                appendLine(trace)
            }
        }
    }

    /**
     * 最多读取 [MAX_EXIT_TRACE_CHARS] 个字符的 trace，超出部分截断；无内容或读取失败时返回 null。
     */
    private fun readLimitedExitTrace(info: ApplicationExitInfo): String? {
        // Trace streams are read only on Android 12 and later; below that, null is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return runCatching {
            info.traceInputStream?.let { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8), 8 * 1024).use { reader ->
                    val buffer = CharArray(MAX_EXIT_TRACE_CHARS)
                    // One read fills at most MAX_EXIT_TRACE_CHARS characters, and one further
                    // single-character read shows whether anything remains. A 40,000-character
                    // trace therefore yields at most 32,000 characters plus the truncation marker.
                    val read = reader.read(buffer)
                    // An empty stream yields null. Like any exception or blank result, it ends as
                    // null from this method.
                    if (read <= 0) return@use null
                    val out = StringBuilder()
                    out.append(buffer, 0, read)
                    if (reader.read() != -1) out.append("\n…(trace truncated)…")
                    out.toString().trim()
                }
            }
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * Low-memory kills, self exits, and user or permission stops count as normal here. As a
     * result, readLatestAbnormalExit reports only crashes, native crashes, ANRs, initialization
     * failures and signals.
     */
    private fun isAbnormalExit(info: ApplicationExitInfo): Boolean =
        info.reason == ApplicationExitInfo.REASON_CRASH ||
            info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
            info.reason == ApplicationExitInfo.REASON_ANR ||
            info.reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE ||
            info.reason == ApplicationExitInfo.REASON_SIGNALED

    /**
     * Codes outside this table become REASON_ followed by the number; for example, 99 gives
     * REASON_99.
     */
    private fun exitReasonLabel(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INIT_FAILURE"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        else -> "REASON_$reason"
    }
}
