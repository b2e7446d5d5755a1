/*
 * Wraps the WeChat OpenSDK for authorization, payment, opening the app and opening
 * customer-service chats. Every send method goes through one lazily created IWXAPI and returns
 * null on success or a user-facing error string. Results arrive later: whatever receives SDK
 * responses must pass each BaseResp to handleAuthResp and handlePayResp. These turn error codes
 * into AuthResult or PayResult values on hot SharedFlows. Auth results are labelled with the
 * purpose saved by the latest sendLoginAuth call, so a second request made before the first
 * response relabels the first.
 */
package com.telrelia.app.util

import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object WeChatAuthHelper {
    enum class Purpose {
        Login, Bind, Payee
    }

    data class AuthResult(
        val ok: Boolean,
        val purpose: Purpose = Purpose.Login,
        val code: String? = null,
        val errorMessage: String? = null,
    )

    private const val WECHAT_PACKAGE = "com.tencent.mm"

    @Volatile
    private var api: IWXAPI? = null

    /**
     * With no replay and one buffered slot, tryEmit never suspends. A result emitted while nothing
     * collects is discarded, so collectors must subscribe before a request is sent. If a slow
     * collector still holds the buffered slot, tryEmit returns false and that result is lost.
     */
    private val _authResults = MutableSharedFlow<AuthResult>(replay = 0, extraBufferCapacity = 1)
    val authResults: SharedFlow<AuthResult> = _authResults.asSharedFlow()

    /**
     * Written by sendLoginAuth and read by handleAuthResp. Volatile makes the write visible to
     * whichever thread delivers the response.
     */
    @Volatile
    private var pendingPurpose: Purpose = Purpose.Login

    private val _payResults = MutableSharedFlow<PayResult>(replay = 0, extraBufferCapacity = 1)
    val payResults: SharedFlow<PayResult> = _payResults.asSharedFlow()

    data class PayResult(val ok: Boolean, val errorMessage: String? = null)

    fun appId(): String = "YOUR_WECHAT_APP_ID".trim()

    fun isConfigured(): Boolean = appId().isNotBlank()

    /**
     * Returns null whenever appId() is blank. Otherwise it uses double-checked locking: a
     * lock-free fast path, then a recheck under the lock, so only one IWXAPI is ever created and
     * registered. The application context is used so the singleton keeps no Activity alive.
     */
    fun ensureApi(context: Context): IWXAPI? {
        val id = appId()
        if (id.isBlank()) return null
        if (api != null) return api

        synchronized(this) {
            if (api != null) return api

            val appContext = context.applicationContext
            val wxApi = WXAPIFactory.createWXAPI(appContext, id, false)
            wxApi.registerApp(id)
            api = wxApi
            return api
        }
    }

    /**
     * When the API cannot be built, this asks the package manager for WeChat's launch intent
     * instead. Any exception from that query counts as not installed.
     */
    fun isWeChatInstalled(context: Context): Boolean {
        val wxApi = ensureApi(context)
        if (wxApi != null) return wxApi.isWXAppInstalled
        return runCatching {
            context.packageManager.getLaunchIntentForPackage(WECHAT_PACKAGE) != null
        }.getOrDefault(false)
    }

    /**
     * Tries the SDK's openWXApp first. If the API is unavailable or openWXApp returns false, it
     * falls back to the package launch intent.
     */
    fun openWeChatApp(context: Context): String? {
        val appContext = context.applicationContext
        val wxApi = ensureApi(appContext)
        if (wxApi != null) {
            if (!wxApi.isWXAppInstalled) return "请先安装微信"
            if (wxApi.openWXApp()) return null
        }

        val launchOk = runCatching {
            val launchIntent = appContext.packageManager.getLaunchIntentForPackage(WECHAT_PACKAGE)
                ?: return "请先安装微信"
            // Required because the activity is started from the application context, not from an
            // Activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(launchIntent)
        }.isSuccess
        return if (launchOk) null else "无法打开微信，请稍后重试"
    }

    /** 通过 OpenSDK 打开微信客服会话。 */
    fun openCustomerServiceChat(context: Context, corpId: String, url: String): String? {
        if (!isConfigured()) return "微信未配置 AppId"
        val wxApi = ensureApi(context) ?: return "微信初始化失败"
        if (!wxApi.isWXAppInstalled) return "请先安装微信"

        // Surrounding whitespace is trimmed, so input that is only spaces counts as unconfigured.
        val corp = corpId.trim()
        val link = url.trim()
        if (corp.isEmpty() || link.isEmpty()) return "客服未配置"

        // 客服会话所需的最低微信 SDK 版本
        if (wxApi.wxAppSupportAPI < 0x2800073A) {
            return "当前微信版本过低，请升级后重试"
        }

        val req = WXOpenCustomerServiceChat.Req().apply {
            this.corpId = corp
            this.url = link
        }
        if (wxApi.sendReq(req)) return null
        return "无法打开微信客服，请稍后重试"
    }

    fun sendLoginAuth(context: Context, purpose: Purpose = Purpose.Login): String? {
        if (!isConfigured()) return "微信未配置 AppId"
        val wxApi = ensureApi(context) ?: return "微信初始化失败"
        if (!wxApi.isWXAppInstalled) return "请先安装微信"

        // Saved before sendReq and kept even if sendReq fails, so the next auth response is
        // labelled with this purpose.
        pendingPurpose = purpose

        val scopeName = when (purpose) {
            Purpose.Login -> "login"
            Purpose.Bind -> "bind"
            Purpose.Payee -> "payee"
        }
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            // Example: Bind gives "zhs_bind_" followed by the first eight characters of a random
            // UUID, such as "zhs_bind_3f2a9c1e".
            state = "zhs_${scopeName}_${UUID.randomUUID().toString().take(8)}"
        }
        if (wxApi.sendReq(req)) return null
        return "无法打开微信，请稍后重试"
    }

    fun handleAuthResp(resp: BaseResp) {
        // Responses of other types return early, so every BaseResp can be passed safely to both
        // handlers.
        if (resp.type != ConstantsAPI.COMMAND_SENDAUTH) return
        val authResp = resp as? SendAuth.Resp ?: return
        val purpose = pendingPurpose
        val label = when (purpose) {
            Purpose.Login -> "微信登录"
            Purpose.Bind -> "绑定微信"
            Purpose.Payee -> "绑定收款微信"
        }
        when (authResp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // An ERR_OK response with a null or blank code is still reported as a failure.
                val code = authResp.code?.trim().orEmpty()
                if (code.isBlank()) {
                    _authResults.tryEmit(AuthResult(false, purpose, errorMessage = "${label}失败"))
                } else {
                    _authResults.tryEmit(AuthResult(true, purpose, code = code))
                }
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                _authResults.tryEmit(AuthResult(false, purpose, errorMessage = "已取消$label"))
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                _authResults.tryEmit(AuthResult(false, purpose, errorMessage = "${label}被拒绝"))
            }
            else -> {
                _authResults.tryEmit(
                    AuthResult(false, purpose, errorMessage = "${label}失败(${authResp.errCode})"),
                )
            }
        }
    }

    fun sendPay(
        context: Context,
        appId: String,
        partnerId: String,
        prepayId: String,
        packageValue: String,
        nonceStr: String,
        timestamp: String,
        sign: String,
    ): String? {
        // appId() only gates configuration; the PayReq carries the appId parameter, which may
        // differ from it.
        if (!isConfigured()) return "微信未配置 AppId"
        val wxApi = ensureApi(context) ?: return "微信初始化失败"
        if (!wxApi.isWXAppInstalled) return "请先安装微信"

        val req = PayReq().apply {
            this.appId = appId
            this.partnerId = partnerId
            this.prepayId = prepayId
            // A blank packageValue defaults to "Sign=WXPay". All other fields, including sign, are
            // passed through unchanged.
            this.packageValue = if (packageValue.isBlank()) "Sign=WXPay" else packageValue
            this.nonceStr = nonceStr
            this.timeStamp = timestamp
            this.sign = sign
        }
        if (wxApi.sendReq(req)) return null
        return "无法打开微信支付"
    }

    fun handlePayResp(resp: BaseResp) {
        if (resp.type != ConstantsAPI.COMMAND_PAY_BY_WX) return
        // Only ERR_OK counts as success. Cancellation has its own message, and every other code is
        // reported with its number.
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK ->
                _payResults.tryEmit(PayResult(true))
            BaseResp.ErrCode.ERR_USER_CANCEL ->
                _payResults.tryEmit(PayResult(false, errorMessage = "已取消支付"))
            else ->
                _payResults.tryEmit(
                    PayResult(false, errorMessage = "支付失败(${resp.errCode})"),
                )
        }
    }
}
