/*
 * Wraps Alibaba's number-auth SDK for one-click phone login. probeAvailable runs the SDK's carrier
 * check and, when the carrier can serve, fetches the masked number through
 * NumberAuthMaskPhoneBridge; an available result is kept for cachedProbe, an unavailable one is
 * not, so a later probe checks again. getLoginToken sets the authorization page's agreements and
 * asks the SDK for a token, turning each SDK result code into exactly one callback on the main
 * thread. A failure that means the carrier cannot serve allows the caller's SMS fallback.
 */
package com.telrelia.app.util

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.NumberAuthMaskPhoneBridge
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.telrelia.app.BuildConfig
import com.telrelia.app.ui.login.LoginProtocolItem
import com.telrelia.app.ui.login.NumberAuthProtocolActivity
import org.json.JSONObject

/**
 * 阿里云号码认证（一键登录）封装：环境探测、掩码手机号、获取登录 token。
 */
object AliyunNumberAuthHelper {
    data class ProbeResult(
        val available: Boolean,
        val maskPhone: String?,
        val vendor: String?,
    )

    private const val Tag = "AliyunNumberAuth"
    private const val TIMEOUT_MS = 5000

    // SDK 返回码
    private const val CODE_TOKEN_SUCCESS = "600000"
    private const val CODE_ENV_AVAILABLE = "600024"
    private const val CODE_TOKEN_FAILED = "600011"
    private const val CODE_TIMEOUT = "600015"
    private const val CODE_USER_CANCEL = "700000"
    private const val CODE_USER_SWITCH = "700001"

    fun authSecret(): String = "YOUR_NUMBER_AUTH_SECRET".trim()

    fun isConfigured(): Boolean = authSecret().isNotBlank()

    @Volatile
    private var cached: ProbeResult? = null

    /** Callbacks waiting for the probe in flight; guarded by this object. */
    private val waiting = mutableListOf<(ProbeResult) -> Unit>()

    /** True while the probe in flight waits for checkEnvAvailable's answer; guarded by this object. */
    private var envCheckPending = false

    @Volatile
    private var helper: PhoneNumberAuthHelper? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    fun cachedProbe(): ProbeResult? = cached

    /** 提前探测，使后续 [cachedProbe] 可直接命中。 */
    fun warmProbe(activity: Activity) {
        probeAvailable(activity.applicationContext) { result ->
            Log.i(Tag, "warm probe available=${result.available}")
        }
    }

    /**
     * Calls onResult once, on the thread the SDK answers on. Probes asked for while one runs wait
     * for its result instead of starting another.
     */
    fun probeAvailable(context: Context, onResult: (ProbeResult) -> Unit) {
        cached?.let {
            onResult(it)
            return
        }
        synchronized(this) {
            waiting += onResult
            if (waiting.size > 1) return
        }
        if (!isConfigured()) {
            finishProbe(ProbeResult(false, null, null))
            return
        }
        val appContext = context.applicationContext
        var sdk: PhoneNumberAuthHelper? = null
        sdk = ensureHelper(
            appContext,
            object : TokenResultListener {
                override fun onTokenSuccess(result: String?) {
                    synchronized(this@AliyunNumberAuthHelper) { envCheckPending = false }
                    val current = sdk
                    if (current == null || SdkResult.parse(result).code != CODE_ENV_AVAILABLE) {
                        finishProbe(ProbeResult(false, null, null))
                        return
                    }
                    // The carrier can serve; a missing masked number still leaves one-click usable.
                    NumberAuthMaskPhoneBridge.fetch(
                        current,
                        appContext,
                        authSecret(),
                        TIMEOUT_MS,
                        onSuccess = { phone, vendor -> finishProbe(ProbeResult(true, phone, vendor)) },
                        onFailed = { finishProbe(ProbeResult(true, null, null)) },
                    )
                }

                override fun onTokenFailed(result: String?) {
                    Log.i(Tag, "env unavailable: $result")
                    finishProbe(ProbeResult(false, null, null))
                }
            },
        )
        val current = sdk
        if (current == null) {
            finishProbe(ProbeResult(false, null, null))
            return
        }
        synchronized(this) { envCheckPending = true }
        current.checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN)
    }

    private fun finishProbe(result: ProbeResult) {
        if (result.available) cached = result
        val callbacks = synchronized(this) {
            envCheckPending = false
            waiting.toList().also { waiting.clear() }
        }
        callbacks.forEach { it(result) }
    }

    /**
     * 拉起授权页获取登录 token。onFailure 的第二个参数为 true 时表示运营商无法提供一键登录，调用方可回退到短信登录。
     */
    fun getLoginToken(
        activity: Activity,
        protocols: List<LoginProtocolItem>,
        onToken: (String) -> Unit,
        onUserSwitchPhone: () -> Unit,
        onUserCancelled: () -> Unit,
        onFailure: (String, Boolean) -> Unit,
    ) {
        if (!isConfigured()) {
            mainHandler.post { onFailure("一键登录未配置", true) }
            return
        }
        val listener = object : TokenResultListener {
            override fun onTokenSuccess(result: String?) {
                val ret = SdkResult.parse(result)
                // Other success codes only report the page being shown; the token follows.
                if (ret.code != CODE_TOKEN_SUCCESS) return
                val token = ret.token
                mainHandler.post {
                    if (token.isNullOrBlank()) onFailure(ret.message, false) else onToken(token)
                }
            }

            override fun onTokenFailed(result: String?) {
                val ret = SdkResult.parse(result)
                Log.i(Tag, "getLoginToken failed: $result")
                mainHandler.post {
                    when (ret.code) {
                        CODE_USER_CANCEL -> onUserCancelled()
                        CODE_USER_SWITCH -> onUserSwitchPhone()
                        else -> {
                            // A token or timeout failure may pass on retry; any other code means
                            // the carrier cannot serve, so the cached probe is dropped too.
                            val allowSmsFallback = ret.code != CODE_TOKEN_FAILED && ret.code != CODE_TIMEOUT
                            if (allowSmsFallback) cached = null
                            helper?.quitLoginPage()
                            onFailure(ret.message, allowSmsFallback)
                        }
                    }
                }
            }
        }
        // A probe still waiting for checkEnvAvailable loses its listener here, so it ends as
        // unavailable.
        if (synchronized(this) { envCheckPending }) finishProbe(ProbeResult(false, null, null))
        val sdk = ensureHelper(activity.applicationContext, listener)
        if (sdk == null) {
            mainHandler.post { onFailure("一键登录不可用", true) }
            return
        }
        sdk.setAuthUIConfig(authUiConfig(activity, protocols))
        sdk.getLoginToken(activity, TIMEOUT_MS)
    }

    /**
     * The launcher's form: a failure that allows SMS fallback goes to onFailed with the SDK's
     * message; switching phone and failures to show are reported through onCodeResult (ok tells
     * whether it is no error).
     */
    fun getLoginToken(
        activity: Activity,
        protocolItems: List<LoginProtocolItem>,
        onSuccess: (String) -> Unit,
        onFailed: (String) -> Unit,
        onCancelled: () -> Unit,
        onCodeResult: (String, Boolean) -> Unit,
    ) {
        getLoginToken(
            activity = activity,
            protocols = protocolItems,
            onToken = onSuccess,
            onUserSwitchPhone = { onCodeResult("", true) },
            onUserCancelled = onCancelled,
            onFailure = { msg, allowSmsFallback ->
                if (allowSmsFallback) onFailed(msg) else onCodeResult(msg, false)
            },
        )
    }

    fun quitLoginPage() {
        helper?.quitLoginPage()
    }

    /** 授权页底部的运营商认证服务文案。 */
    fun carrierServiceLabel(vendor: String): String? = when (vendor.trim().uppercase()) {
        "CMCC" -> "中国移动提供认证服务"
        "CUCC" -> "中国联通提供认证服务"
        "CTCC" -> "天翼账号提供认证服务"
        else -> null
    }

    /** One SDK instance per process; each request installs its own listener. */
    private fun ensureHelper(context: Context, listener: TokenResultListener): PhoneNumberAuthHelper? {
        val sdk = helper ?: synchronized(this) {
            helper ?: PhoneNumberAuthHelper.getInstance(context, listener)
                ?.also {
                    it.setAuthSDKInfo(authSecret())
                    helper = it
                }
        } ?: return null
        sdk.setAuthListener(listener)
        return sdk
    }

    /**
     * The SDK shows at most three agreements; their links open in NumberAuthProtocolActivity,
     * which reads the id back from the /protocol/<id>/ path.
     */
    private fun authUiConfig(context: Context, protocols: List<LoginProtocolItem>): AuthUIConfig {
        val base = BuildConfig.API_BASE_URL.trim().trimEnd('/')
        val links = protocols.map { it.title to "$base/protocol/${it.id}/detail/" }
        return AuthUIConfig.Builder().apply {
            links.getOrNull(0)?.let { (name, url) -> setAppPrivacyOne(name, url) }
            links.getOrNull(1)?.let { (name, url) -> setAppPrivacyTwo(name, url) }
            links.getOrNull(2)?.let { (name, url) -> setAppPrivacyThree(name, url) }
            setProtocolAction(NumberAuthProtocolActivity.ACTION)
            setPackageName(context.packageName)
        }.create()
    }

    private class SdkResult(val code: String, val message: String, val token: String?) {
        companion object {
            fun parse(raw: String?): SdkResult {
                val json = runCatching { JSONObject(raw.orEmpty()) }.getOrNull()
                return SdkResult(
                    code = json?.optString("code").orEmpty(),
                    message = json?.optString("msg").orEmpty().ifBlank { "一键登录失败" },
                    token = json?.optString("token")?.takeIf { it.isNotBlank() },
                )
            }
        }
    }
}
