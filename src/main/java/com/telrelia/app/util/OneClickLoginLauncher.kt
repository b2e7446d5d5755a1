/*
 * Runs a one-click phone-number login from the current screen and falls back to SMS login when it
 * cannot finish. It gets an availability probe, either cached or asynchronous, and loads the
 * agreement items. It then asks the number-auth helper for a token, uploads that token and routes
 * the outcome to exactly one caller callback. Two shared flags coordinate the flow: launching
 * blocks re-entry and is cleared on every exit path, and sdkTokenAccepted mutes later failure or
 * cancel callbacks once the upload has begun.
 */
package com.telrelia.app.util

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiException
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.AuthRepository
import com.telrelia.app.jpush.JPushHelper
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.login.LoginProtocolItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 在当前页直接触发一键登录，失败时回退到短信登录。
 */
object OneClickLoginLauncher {
    /**
     * Set true at the start of a launch; while it is true, a repeated call returns without
     * invoking any callback.
     */
    @Volatile
    private var launching = false
    /** SDK 已返回 token 并准备开始上传时置 true，避免 onFailed 误报取消 */
    @Volatile
    private var sdkTokenAccepted = false

    fun startFromMine(
        activity: Activity?,
        onNeedSmsLogin: () -> Unit,
        onLoggedIn: () -> Unit,
        /** 用户主动关闭授权页 / 导航返回，停留当前页 */
        onCancelled: () -> Unit = {},
        /** 需先选手机号，密文会写入 [PendingOneClickAccountSelect] */
        onNeedSelectAccount: () -> Unit = onNeedSmsLogin,
    ) {
        // Re-entry guard: a second tap during a launch is ignored silently.
        if (launching) return
        if (activity == null) {
            onNeedSmsLogin()
            return
        }
        launching = true
        sdkTokenAccepted = false
        // A cached probe is handled synchronously on the caller's thread, which skips the
        // asynchronous probe.
        val cached = AliyunNumberAuthHelper.cachedProbe()
        if (cached != null) {
            handleProbe(activity, cached, onLoggedIn, onNeedSmsLogin, onCancelled, onNeedSelectAccount)
            return
        }
        AliyunNumberAuthHelper.probeAvailable(activity.applicationContext) { result ->
            mainHandler.post {
                handleProbe(activity, result, onLoggedIn, onNeedSmsLogin, onCancelled, onNeedSelectAccount)
            }
        }
    }

    private fun handleProbe(
        activity: Activity,
        result: AliyunNumberAuthHelper.ProbeResult,
        onLoggedIn: () -> Unit,
        onNeedSmsLogin: () -> Unit,
        onCancelled: () -> Unit,
        onNeedSelectAccount: () -> Unit,
    ) {
        if (!result.available) {
            launching = false
            sdkTokenAccepted = false
            onNeedSmsLogin()
            return
        }
        scope.launch {
            // If fetching the page assets fails, the protocol list becomes empty and the token
            // request still goes ahead.
            val protocols = runCatching {
                repo.loginPageAssets().protocols.orEmpty().mapNotNull { p ->
                    val id = p.protocol_id
                        ?: p.protocolId
                        ?: return@mapNotNull null
                    // Falls back to the trimmed name when the title is blank; for example, title "
                    // " with name "Terms" gives "Terms", and entries with both blank are dropped.
                    val title = p.title?.trim().orEmpty().ifBlank { p.name?.trim().orEmpty() }
                    if (title.isBlank()) return@mapNotNull null
                    LoginProtocolItem(id, title)
                }
            }.getOrDefault(emptyList())
            AliyunNumberAuthHelper.getLoginToken(
                activity = activity,
                protocolItems = protocols,
                onSuccess = { token ->
                    sdkTokenAccepted = true
                    scope.launch {
                        runCatching {
                            repo.phoneOneClickLogin(token)
                        }.onSuccess {
                            finishOk(activity, onLoggedIn)
                        }
                        .onFailure { e ->
                            val api = e as? ApiException
                            // Only a need_select_account error with at least one item whose
                            // user_id is greater than 0 leads to account selection; an empty list
                            // falls through to the general failure path.
                            if (api?.errorCode == "need_select_account") {
                                val items = api.phoneAccounts?.items
                                    ?.filter { it.user_id > 0 }
                                    .orEmpty()
                                if (items.isNotEmpty()) {
                                    // The token is stored with the items so the selection screen
                                    // can reuse it; sdkTokenAccepted deliberately stays true here.
                                    PendingOneClickAccountSelect.set(token, items)
                                    launching = false
                                    onNeedSelectAccount()
                                    mainHandler.post { AliyunNumberAuthHelper.quitLoginPage() }
                                    return@onFailure
                                }
                            }
                            // General failure resets both flags so a later call can start again.
                            launching = false
                            sdkTokenAccepted = false
                            AliyunNumberAuthHelper.quitLoginPage()
                            AppToast.show(mapHttpFailureMessage(e, "一键登录失败"))
                            // 已有会话 token 时不跳登录页
                            if (!hasSessionToken()) {
                                onNeedSmsLogin()
                            }
                        }
                    }
                },
                onFailed = {
                    if (!sdkTokenAccepted && launching) {
                        launching = false
                        onNeedSmsLogin()
                    }
                },
                onCancelled = {
                    if (!sdkTokenAccepted && launching) {
                        launching = false
                        onCancelled()
                    }
                },
                onCodeResult = { msg, ok ->
                    if (!sdkTokenAccepted && launching) {
                        launching = false
                        // The message is shown only when ok is false; both outcomes continue to
                        // SMS login.
                        if (!ok) AppToast.show(msg)
                        onNeedSmsLogin()
                    }
                },
            )
        }
    }

    /**
     * Clears launching but leaves sdkTokenAccepted true. It closes the auth page, then initializes
     * push and reports the registration id before calling onLoggedIn.
     */
    private fun finishOk(activity: Activity, onLoggedIn: () -> Unit) {
        launching = false
        AliyunNumberAuthHelper.quitLoginPage()
        scope.launch {
            JPushHelper.markPrivacyAcceptedAndInit(activity)
            JPushHelper.reportRegistrationIdIfPossible(activity)
            onLoggedIn()
        }
    }

    /** SDK 是否已返回 token 并开始上传 */
    fun hasAcceptedSdkToken(): Boolean = sdkTokenAccepted

    /** Set by prefetch so one stay on the Mine tab warms the probe once; resetPrefetch clears it. */
    @Volatile
    private var prefetched = false

    /** “我的”页显示时预热一键登录探测，之后 [startFromMine] 可直接用缓存结果。 */
    fun prefetch(activity: Activity?) {
        if (prefetched || activity == null) return
        prefetched = true
        AliyunNumberAuthHelper.warmProbe(activity)
    }

    fun resetPrefetch() {
        prefetched = false
    }

    private suspend fun hasSessionToken(): Boolean {
        val token = TelreliaApp.instance.tokenStore.tokenFlow.first()
        return token.isNotBlank()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the whole scope;
     * Main.immediate runs on the main thread without re-dispatching when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val repo = AuthRepository()
}
