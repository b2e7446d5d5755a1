/*
 * Runs QQ sign-in through the Tencent open-platform SDK and publishes each outcome as an
 * AuthResult on authResults. sendLoginAuth checks configuration and installation, then builds or
 * reuses the single Tencent instance through ensureApi. It stores a listener in pendingListener
 * and starts login. The host Activity must forward onActivityResult to handleActivityResult, which
 * routes the SDK result to that listener. The listener clears pendingListener and emits one result
 * tagged with the Purpose given at start, so Login and Bind flows share one stream.
 */
package com.telrelia.app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject

/**
 * QQ 官方登录：使用腾讯开放平台 [Tencent.login] 授权，拿到 access_token + openid。
 *
 * 结果通过 [authResults] 回传，由 UI 层统一展示。
 */
object QQAuthHelper {
    data class AuthResult(
        val ok: Boolean,
        val purpose: Purpose = Purpose.Login,
        val accessToken: String? = null,
        val openId: String? = null,
        val errorMessage: String? = null,
    )

    enum class Purpose {
        Login,
        Bind,
    }

    /**
     * There is no replay, so only current collectors see a result, and with no collector it is
     * discarded; the one-slot buffer lets tryEmit succeed from SDK callbacks without suspending.
     */
    private val _authResults = MutableSharedFlow<AuthResult>(replay = 0, extraBufferCapacity = 1)
    val authResults: SharedFlow<AuthResult> = _authResults.asSharedFlow()

    /**
     * Created once and reused; Volatile together with the synchronized block in ensureApi gives
     * double-checked creation.
     */
    @Volatile
    private var api: Tencent? = null

    @Volatile
    private var pendingListener: IUiListener? = null

    @Volatile
    private var pendingPurpose: Purpose = Purpose.Login

    fun appId(): String = "YOUR_QQ_APP_ID".trim()

    /** 是否已配置腾讯开放平台 AppId */
    fun isConfigured(): Boolean = appId().isNotBlank()

    fun fileProviderAuthority(context: Context): String =
        context.packageName + ".fileprovider"

    /**
     * Returns null without an app id or without QQ installed, so callers must handle null; only
     * the application context is passed to the SDK.
     */
    fun ensureApi(context: Context): Tencent? {
        val id = appId()
        if (id.isBlank()) {
            return null
        }
        if (!isQQInstalled(context)) {
            return null
        }
        // The second null check inside the lock keeps two threads from both creating an instance.
        return api ?: synchronized(this) {
            api ?: Tencent.createInstance(
                id,
                context.applicationContext,
                fileProviderAuthority(context),
            ).also { api = it }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
     * is the only signal used.
     */
    fun isQQInstalled(context: Context): Boolean =
        try {
            context.packageManager.getPackageInfo(QQ_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    /** 拉起 QQ 原生授权页（返回错误信息供调用方展示）；结果经 [authResults] 回传。 */
    fun sendLoginAuth(activity: Activity, purpose: Purpose = Purpose.Login): String? {
        // Returns null once login has started, or a message for each early failure; the outcome
        // itself arrives later on authResults.
        if (!isConfigured()) {
            return "QQ登录未配置 AppId"
        }
        if (!isQQInstalled(activity)) {
            return "请先安装QQ"
        }
        val tencent = ensureApi(activity) ?: return "QQ登录初始化失败"
        pendingPurpose = purpose
        val flowLabel = when (purpose) {
            Purpose.Login -> "QQ登录"
            Purpose.Bind -> "绑定QQ"
        }
        // 通过反射声明已获权限授权；SDK 无此方法时忽略
        runCatching {
            Tencent::class.java.getMethod("setIsPermissionGranted", Boolean::class.javaPrimitiveType)
                .invoke(null, true)
        }
        val listener = object : IUiListener {
            override fun onComplete(response: Any?) {
                pendingListener = null
                // A response that is not a JSONObject is emitted as a failure.
                val obj = response as? JSONObject
                if (obj == null) {
                    _authResults.tryEmit(
                        AuthResult(false, purpose = purpose, errorMessage = "${flowLabel}失败"),
                    )
                    return
                }
                var token = obj.optString("access_token").trim()
                var openId = obj.optString("openid").trim()
                // Falls back to the openid already held by the Tencent instance when the response
                // omits it.
                if (openId.isBlank()) {
                    openId = tencent.openId?.trim().orEmpty()
                }
                if (token.isBlank() || openId.isBlank()) {
                    _authResults.tryEmit(
                        AuthResult(false, purpose = purpose, errorMessage = "${flowLabel}信息不完整"),
                    )
                    return
                }
                // Stores the token and expiry on the shared instance before success is emitted.
                tencent.setAccessToken(token, obj.optString("expires_in"))
                if (openId.isNotBlank()) {
                    tencent.openId = openId
                }
                _authResults.tryEmit(
                    AuthResult(
                        ok = true,
                        purpose = purpose,
                        accessToken = token,
                        openId = openId,
                    ),
                )
            }

            override fun onError(e: UiError?) {
                pendingListener = null
                // A missing or blank SDK message falls back to the label, e.g. "QQ登录失败".
                val msg = e?.errorMessage?.trim().orEmpty()
                _authResults.tryEmit(
                    AuthResult(
                        false,
                        purpose = purpose,
                        errorMessage = msg.ifBlank { "${flowLabel}失败" },
                    ),
                )
            }

            override fun onCancel() {
                pendingListener = null
                _authResults.tryEmit(
                    AuthResult(false, purpose = purpose, errorMessage = "已取消$flowLabel"),
                )
            }

            // Warnings emit nothing and leave pendingListener set.
            override fun onWarning(code: Int) = Unit
        }
        // Set before login starts, so a result arriving through handleActivityResult finds the
        // listener.
        pendingListener = listener
        return try {
            tencent.login(activity, SCOPE_ALL, listener)
            null
        } catch (e: Exception) {
            pendingListener = null
            e.message?.takeIf { it.isNotBlank() } ?: "无法打开QQ，请稍后重试"
        }
    }

    /** QQ SDK 登录结果由 Activity.onActivityResult 分发。 */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without a pending login, results for unrelated requests are ignored.
        val listener = pendingListener ?: return
        // Only these two request codes are forwarded to the SDK.
        if (requestCode == 10102 || requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, listener)
        }
    }

    private const val QQ_PACKAGE = "com.tencent.mobileqq"
    private const val SCOPE_ALL = "all"
}
