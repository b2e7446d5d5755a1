/*
 * Holds Compose-observable state for an account screen: a masked phone number plus WeChat and QQ
 * bind status, and runs the bind and unbind flows in the supplied scope. reloadProfile derives
 * every flag and status text from the fetched profile. A bind starts in startBindWeChat or
 * startBindQQ, which only dispatch the SDK request and raise a binding flag. Only the matching
 * collect...BindResults coroutine lowers that flag, once it gets a Bind result and the server call
 * ends. So that collector must already be running, or the flag stays raised and later bind taps
 * are ignored.
 */
package com.telrelia.app.ui.mine

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.AuthRepository
import com.telrelia.app.data.repository.ProfileRepository
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.util.QQAuthHelper
import com.telrelia.app.util.WeChatAuthHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SocialBindState(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    var hasPhone by mutableStateOf(false)
        private set

    var phoneText by mutableStateOf("")
        private set

    var wechatBound by mutableStateOf(false)
        internal set

    var wechatStatusText by mutableStateOf("未绑定")
        internal set

    /**
     * True from a dispatched WeChat auth request until the collector handles its result; while
     * true, startBindWeChat returns at once.
     */
    var bindingWeChat by mutableStateOf(false)
        internal set

    var qqBound by mutableStateOf(false)
        internal set

    var qqStatusText by mutableStateOf("未绑定")
        internal set

    var bindingQQ by mutableStateOf(false)
        internal set

    fun reloadProfile() {
        scope.launch {
            // A failed fetch is swallowed, so every field keeps its previous value.
            runCatching { ProfileRepository().fetchUserProfile() }.onSuccess { p ->
                val phone = p.phone?.trim().orEmpty()
                hasPhone = phone.isNotBlank()
                phoneText = if (hasPhone) maskPhone(phone) else ""

                val nick = p.wechat_nickname
                // Any one signal counts as bound, and so does a nickname alone. For example,
                // has_wechat null, wechat_bound 0 and nickname " Tom " give bound true and status
                // "Tom".
                wechatBound = p.has_wechat == true || p.wechat_bound == 1 || !nick.isNullOrBlank()
                wechatStatusText = when {
                    !nick.isNullOrBlank() -> nick.trim()
                    wechatBound -> "已绑定"
                    else -> "未绑定"
                }

                val qqNick = p.qq_nickname
                // Uses the same three-signal rule as WeChat, with the QQ nickname preferred over
                // the generic bound text.
                qqBound = p.has_qq == true || p.qq_bound == 1 || !qqNick.isNullOrBlank()
                qqStatusText = when {
                    !qqNick.isNullOrBlank() -> qqNick.trim()
                    qqBound -> "已绑定"
                    else -> "未绑定"
                }
            }
        }
    }

    fun startBindWeChat() {
        if (bindingWeChat) return
        if (wechatBound) {
            AppToast.show("已绑定微信")
            return
        }
        if (!WeChatAuthHelper.isConfigured()) {
            AppToast.show("微信未配置，请联系管理员")
            return
        }
        // A non-null return is an error message to show. The binding flag is raised only when the
        // request was actually sent.
        val err = WeChatAuthHelper.sendLoginAuth(context, WeChatAuthHelper.Purpose.Bind)
        if (err != null) {
            AppToast.show(err)
            return
        }
        bindingWeChat = true
    }

    fun startBindQQ() {
        if (bindingQQ) return
        if (qqBound) {
            AppToast.show("已绑定QQ")
            return
        }
        if (!QQAuthHelper.isConfigured()) {
            AppToast.show("QQ未配置，请联系管理员")
            return
        }
        // The QQ helper needs an Activity, so any other context ends with a toast and no request.
        val activity = context as? Activity
        if (activity == null) {
            AppToast.show("无法打开QQ")
            return
        }
        val err = QQAuthHelper.sendLoginAuth(activity, QQAuthHelper.Purpose.Bind)
        if (err != null) {
            AppToast.show(err)
            return
        }
        bindingQQ = true
    }

    fun unbindWeChat() {
        scope.launch {
            runCatching { AuthRepository().unbindWeChat() }
                .onSuccess {
                    // Updates local state directly instead of calling reloadProfile, so other
                    // profile fields are not refreshed here.
                    wechatBound = false
                    wechatStatusText = "未绑定"
                    AppToast.show("已解绑微信")
                }
                .onFailure {
                    AppToast.show(mapHttpFailureMessage(it, "解绑微信失败"))
                }
        }
    }

    fun unbindQQ() {
        scope.launch {
            runCatching { AuthRepository().unbindQQ() }
                .onSuccess {
                    qqBound = false
                    qqStatusText = "未绑定"
                    AppToast.show("已解绑QQ")
                }
                .onFailure {
                    AppToast.show(mapHttpFailureMessage(it, "解绑QQ失败"))
                }
        }
    }

    fun collectWeChatBindResults() {
        scope.launch {
            WeChatAuthHelper.authResults.collect { r ->
                if (r.purpose != WeChatAuthHelper.Purpose.Bind) return@collect
                if (!r.ok) {
                    bindingWeChat = false
                    AppToast.show(r.errorMessage ?: "绑定微信失败")
                    return@collect
                }
                // A successful result with a missing or blank code is still treated as an
                // authorization failure.
                val c = r.code.orEmpty()
                if (c.isBlank()) {
                    bindingWeChat = false
                    AppToast.show("微信授权失败")
                    return@collect
                }
                // Every branch below lowers bindingWeChat, so the user can retry after any
                // outcome.
                runCatching { AuthRepository().bindWeChat(c) }
                    .onSuccess {
                        bindingWeChat = false
                        wechatBound = true
                        wechatStatusText = "已绑定"
                        AppToast.show("绑定成功")
                        // The generic "已绑定" set above is replaced by the nickname if the refreshed
                        // profile has one.
                        reloadProfile()
                    }
                    .onFailure {
                        bindingWeChat = false
                        AppToast.show(mapHttpFailureMessage(it, "绑定微信失败"))
                    }
            }
        }
    }

    fun collectQQBindResults() {
        scope.launch {
            QQAuthHelper.authResults.collect { r ->
                if (r.purpose != QQAuthHelper.Purpose.Bind) return@collect
                if (!r.ok) {
                    bindingQQ = false
                    AppToast.show(r.errorMessage ?: "绑定QQ失败")
                    return@collect
                }
                val at = r.accessToken.orEmpty()
                val oid = r.openId.orEmpty()
                // Both the access token and the openId are required, and a blank value in either
                // aborts before any server call.
                if (at.isBlank() || oid.isBlank()) {
                    bindingQQ = false
                    AppToast.show("QQ授权失败")
                    return@collect
                }
                runCatching { AuthRepository().bindQQ(at, oid) }
                    .onSuccess {
                        bindingQQ = false
                        qqBound = true
                        qqStatusText = "已绑定"
                        AppToast.show("绑定成功")
                        reloadProfile()
                    }
                    .onFailure {
                        bindingQQ = false
                        AppToast.show(mapHttpFailureMessage(it, "绑定QQ失败"))
                    }
            }
        }
    }

    private fun maskPhone(phone: String): String {
        // Numbers shorter than 7 characters are returned unmasked. Otherwise the first 3 and last
        // 2 characters are kept, with six fixed stars in between, whatever the real length. For
        // example, "13812345678" becomes "138******78".
        if (phone.length < 7) return phone
        return phone.take(3) + "******" + phone.takeLast(2)
    }
}
