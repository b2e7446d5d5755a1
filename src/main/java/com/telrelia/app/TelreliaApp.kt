/*
 * Sets up process-wide state when the app process starts. In the main process it creates the local
 * stores, the API client and the share repository, and prepares the notification, push and
 * analytics helpers. It then starts background work on an IO scope whose children fail
 * independently. Other processes get only crash logging and push disabling before returning, so
 * their store fields stay unassigned. A second coroutine keeps the realtime chat client bound to
 * the current tokens, and clears push registration and local messages whenever the tokens become
 * blank.
 */
package com.telrelia.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.config.MockAuth
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.chat.ChatRealtimeClient
import com.telrelia.app.data.local.AccountStore
import com.telrelia.app.data.local.AppConfigStore
import com.telrelia.app.data.local.AppPrefsStore
import com.telrelia.app.data.local.MessageStore
import com.telrelia.app.data.local.SearchHistoryStore
import com.telrelia.app.data.local.TokenStore
import com.telrelia.app.data.repository.AuthRepository
import com.telrelia.app.data.repository.MessageRepository
import com.telrelia.app.data.repository.ShareRepository
import com.telrelia.app.debug.CrashLogger
import com.telrelia.app.debug.CrashReporter
import com.telrelia.app.jpush.JPushHelper
import com.telrelia.app.media.buildMediaImageLoader
import com.telrelia.app.util.AppNotificationHelper
import com.telrelia.app.util.WeChatAuthHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Application 入口：在进程启动时初始化全局单例 Store 与 Repository。
 */
class TelreliaApp : Application(), ImageLoaderFactory {

    /**
     * These fields are assigned only in onCreate on the main process, so reading one in another
     * process throws because it is still uninitialized.
     */
    lateinit var tokenStore: TokenStore
        private set
    lateinit var accountStore: AccountStore
        private set
    lateinit var searchHistoryStore: SearchHistoryStore
        private set
    lateinit var messageStore: MessageStore
        private set
    lateinit var appPrefsStore: AppPrefsStore
        private set
    lateinit var apiClient: ApiClient
        private set
    lateinit var shareRepository: ShareRepository
        private set

    /** 供外部启动应用级协程。 */
    val applicationScope: CoroutineScope
        get() = appScope

    /** 应用级协程作用域（IO 调度，子任务失败互不影响）。 */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Crash logging is installed before onCreate runs, and in every process, not just the main
        // one.
        CrashLogger.install(base)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // A secondary process skips all business setup but still disables push until privacy is
        // accepted.
        if (!isMainProcess()) {
            Log.i(Tag, "skip business init in process=${currentProcessName()}")
            JPushHelper.disableUntilPrivacyAccepted(this)
            return
        }

        val context = this
        CrashLogger.markStartup(context)
        tokenStore = TokenStore(context)
        accountStore = AccountStore(context)
        searchHistoryStore = SearchHistoryStore(context)
        messageStore = MessageStore(context)
        appPrefsStore = AppPrefsStore(context)
        // MockAuth gets the token store after it is created and before ApiClient is built from it.
        MockAuth.applyIfNeeded(tokenStore)

        apiClient = ApiClient(tokenStore)
        shareRepository = ShareRepository(apiClient)

        WeChatAuthHelper.ensureApi(context)
        AppNotificationHelper.ensureChannel(context)
        JPushHelper.disableUntilPrivacyAccepted(context)
        JPushHelper.installLifecycleReporter()
        BehaviorTracker.installLifecycleFlush()
        BehaviorTracker.track("app_launch", mapOf("cold_start" to true))
        // The runCatching steps run in order, and a failure in one is swallowed so the next still
        // runs. Without an access token, push starts only if privacy is ready and message
        // bootstrap is skipped. With a token, messages are bootstrapped first and push is then
        // marked accepted and initialized.
        appScope.launch {
            runCatching { AppConfigStore.ensureLoaded() }
            runCatching { AuthRepository().ensureCurrentAccountRecorded() }
            runCatching { CrashReporter.uploadPendingIfAny() }
            val messageRepository = MessageRepository()
            val hasToken = tokenStore.currentTokens().accessToken.isNotBlank()
            if (!hasToken) {
                JPushHelper.initIfPrivacyReady(this@TelreliaApp)
                return@launch
            }
            runCatching { messageRepository.bootstrap() }
            JPushHelper.markPrivacyAcceptedAndInit(this@TelreliaApp)
        }
        // This is set on the main thread while the coroutines above may still be running.
        Coil.setImageLoader(newImageLoader())
        // 聊天 accessToken 跟随登录态变化重新绑定；登出时清理本地消息。
        appScope.launch {
            tokenStore.tokenFlow
                .distinctUntilChanged()
                .collect { tokens ->
                    ChatRealtimeClient.shared.bindAccessToken(tokens)
                    if (tokens.isBlank()) {
                        JPushHelper.clearReportedRegistrationId()
                        runCatching { MessageRepository().clearLocal() }
                    }
                }
        }
    }

    private fun isMainProcess(): Boolean {
        // An unknown process name counts as the main process, so business setup is not skipped.
        val processName = currentProcessName() ?: return true
        return processName == packageName
    }

    private fun currentProcessName(): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and above the platform call gives the name directly. Older versions search
            // runningAppProcesses for this pid and yield null if there is no match or no manager.
            return getProcessName()
        }
        val pid = android.os.Process.myPid()
        val manager = getSystemService(ActivityManager::class.java) ?: return null
        return manager.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
    }

    override fun newImageLoader(): ImageLoader = buildMediaImageLoader(this)

    companion object {
        private const val Tag = "TelreliaApp"
        // This is set at the start of onCreate in every process, so it is available even where the
        // stores are not.
        lateinit var instance: TelreliaApp
            private set
    }
}
