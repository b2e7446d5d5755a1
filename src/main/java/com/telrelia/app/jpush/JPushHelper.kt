/*
 * Starts the JPush SDK only after privacy consent, reports this device's registration ID to the
 * server once the user is logged in, and opens the messages page when a notification is tapped.
 * Public entry points launch work on a shared IO scope. initNow sets up the SDK once under one
 * mutex, then every path ends in reportRegistrationIdInternal, which a second mutex serialises. A
 * report requires initialized to be true, and the last-reported and in-flight IDs suppress
 * duplicate sends until clearReportedRegistrationId or rebindRegistrationId resets them.
 */
package com.telrelia.app.jpush

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import com.telrelia.app.MainActivity
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.repository.MessageRepository
import com.telrelia.app.util.AppNotificationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 极光推送辅助类。
 * 用户同意隐私后才初始化 SDK（含 setAuth）；登录后上报 Registration ID。
 */
object JPushHelper {
    private const val Tag = "JPushHelper"
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later reports still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    /**
     * Serialises reports so the duplicate check and the in-flight assignment cannot interleave
     * between two coroutines.
     */
    private val reportMutex = Mutex()
    @Volatile
    private var lifecycleInstalled = false
    /** 已向服务端确认绑定的极光 Registration ID */
    @Volatile
    private var lastReportedRegistrationId: String = ""
    /** 正在上报中的 ID，避免重复并发请求 */
    @Volatile
    private var inFlightRegistrationId: String = ""
    @Volatile
    private var initialized = false

    fun markPrivacyAcceptedAndInit(context: Context) {
        scope.launch {
            // A failure to save the flag is swallowed, and requirePrivacy=false makes init proceed
            // whatever the store holds.
            runCatching { TelreliaApp.instance.appPrefsStore.setPushPrivacyAccepted() }
            initNow(context, requirePrivacy = false)
        }
    }

    /**
     * 仅在用户已同意隐私时初始化极光 SDK。
     */
    fun initIfPrivacyReady(context: Context) {
        scope.launch { initNow(context, requirePrivacy = true) }
    }

    /** 隐私同意前关闭极光数据采集，同意后由 [initNow] 重新打开 */
    fun disableUntilPrivacyAccepted(context: Context) {
        runCatching { JCollectionAuth.setAuth(context.applicationContext, false) }
    }

    fun installLifecycleReporter() {
        // Only the first call adds an observer; later calls return here.
        if (lifecycleInstalled) return
        lifecycleInstalled = true
        val main = Dispatchers.Main.immediate
        scope.launch {
            // androidx Lifecycle requires addObserver on the main thread, so the call hops there
            // from the IO scope.
            withContext(main) {
                ProcessLifecycleOwner.get().lifecycle.addObserver(
                    object : DefaultLifecycleObserver {
                        override fun onStart(owner: LifecycleOwner) {
                            // 回到前台时再补报一次
                            reportRegistrationIdIfPossible()
                        }
                    },
                )
            }
        }
    }

    private suspend fun initNow(context: Context, requirePrivacy: Boolean) {
        // 已有登录 token 视为已同意隐私
        val store = TelreliaApp.instance.appPrefsStore
        val tokenStore = TelreliaApp.instance.tokenStore
        val tokens = tokenStore.currentTokens()
        var accepted = store.isPushPrivacyAccepted()
        // A non-blank access token counts as consent and is saved, so later checks pass without
        // the token.
        if (!accepted && tokens.accessToken.isNotBlank()) {
            runCatching { store.setPushPrivacyAccepted() }
            accepted = true
        }
        if (requirePrivacy && !accepted) {
            Log.i(Tag, "skip init: privacy not accepted")
            return
        }
        // The lock and the initialized flag make SDK setup run once even when both init entry
        // points race.
        mutex.withLock {
            if (!initialized) {
                val appContext = context.applicationContext
                JPushInterface.setDebugMode(false)
                // Re-enables the collection that disableUntilPrivacyAccepted turned off, before
                // the SDK starts.
                JCollectionAuth.setAuth(appContext, true)
                JPushInterface.init(appContext)
                initialized = true
                // The ID may still be blank right after init; it is logged as pending and reported
                // later through onRegistrationId.
                val rid = JPushInterface.getRegistrationID(appContext).orEmpty()
                Log.i(Tag, "JPush initialized registrationId=${rid.ifBlank { "(pending)" }}")
            }
        }
        // 已登录则顺带补报本机 Registration ID
        reportRegistrationIdInternal(context, null)
    }

    /** 收到新的 Registration ID 后上报 */
    fun onRegistrationId(registrationId: String?) {
        val id = registrationId?.trim().orEmpty()
        if (id.isBlank()) return
        Log.i(Tag, "onRegister registrationId=$id")
        scope.launch { reportRegistrationIdInternal(TelreliaApp.instance, id) }
    }

    /** 异步上报 Registration ID（需已初始化且已登录） */
    fun reportRegistrationIdIfPossible(context: Context = TelreliaApp.instance, registrationId: String? = null) {
        scope.launch { reportRegistrationIdInternal(context, registrationId) }
    }

    /**
     * 清除已上报记录并强制重新上报当前 Registration ID。
     */
    fun rebindRegistrationId(context: Context = TelreliaApp.instance) {
        lastReportedRegistrationId = ""
        inFlightRegistrationId = ""
        reportRegistrationIdIfPossible(context)
    }

    /** 清除已上报记录，下次会重新上报 */
    fun clearReportedRegistrationId() {
        lastReportedRegistrationId = ""
        inFlightRegistrationId = ""
    }

    private suspend fun reportRegistrationIdInternal(context: Context, registrationId: String?) {
        reportMutex.withLock {
            if (!initialized) {
                Log.i(Tag, "skip report: jpush not initialized")
                return
            }
            // Registration ID 暂未就绪或上报失败时重试，最多 10 次
            repeat(10) { attempt ->
                val store = TelreliaApp.instance.appPrefsStore
                val tokenStore = TelreliaApp.instance.tokenStore
                val tokens = tokenStore.currentTokens()
                // Tokens are re-read on every attempt, so a logout during retries stops the loop
                // at the next pass.
                val privacyOk = store.isPushPrivacyAccepted() || tokens.accessToken.isNotBlank()
                if (!privacyOk) return
                if (tokens.accessToken.isBlank()) {
                    Log.i(Tag, "skip report: not logged in")
                    return
                }
                // An explicit ID wins; otherwise the SDK's current ID is used. A blank result
                // waits 500 ms and tries again, up to 10 times.
                val rid = (registrationId?.trim().orEmpty())
                    .ifBlank { JPushInterface.getRegistrationID(context.applicationContext).orEmpty().trim() }
                if (rid.isBlank()) {
                    delay(500)
                    return@repeat
                }
                // Returns without retrying when the same ID is already bound or is being sent.
                if (rid == lastReportedRegistrationId || rid == inFlightRegistrationId) {
                    Log.i(Tag, "skip report: already bound registrationId=$rid")
                    return
                }
                inFlightRegistrationId = rid
                try {
                    MessageRepository().registerPushToken(rid)
                    lastReportedRegistrationId = rid
                    Log.i(Tag, "push token reported registrationId=$rid attempt=${attempt + 1}")
                    return
                } catch (e: Exception) {
                    Log.w(Tag, "report push token failed attempt=${attempt + 1}: ${e.message}")
                    // The backoff grows linearly: failures on attempts 1, 2 and 3 wait 600, 1200
                    // and 1800 ms.
                    delay(600L * (attempt + 1))
                } finally {
                    // Clears the field only if it still holds this ID, because rebind or clear may
                    // already have reset it.
                    if (inFlightRegistrationId == rid) {
                        inFlightRegistrationId = ""
                    }
                }
            }
            // Reached only when all ten attempts had a blank ID or threw.
            Log.w(Tag, "report push token gave up (not bound to server user_devices)")
        }
    }

    /**
     * 点击通知打开消息页。
     */
    fun openMessagesFromNotification(context: Context) {
        openFromNotification(context, extrasJson = null, attrs = null)
    }

    /**
     * 打开主界面消息页，并把极光通知附带的 extras 写入 Intent。
     */
    fun openFromNotification(
        context: Context,
        extrasJson: String? = null,
        attrs: Bundle? = null,
    ) {
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK lets a non-activity context start the activity; CLEAR_TOP with SINGLE_TOP
            // reuses an existing MainActivity, which receives the intent through onNewIntent.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_messages", true)
            AppNotificationHelper.putJpushExtras(this, extrasJson, attrs)
        }
        context.startActivity(intent)
    }
}
