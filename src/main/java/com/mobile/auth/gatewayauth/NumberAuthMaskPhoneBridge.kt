/*
 * Fetches a masked login phone number through a PhoneNumberAuthHelperProxy and hands it to the
 * caller through one of two callbacks. fetch first resolves a proxy from the given helper,
 * registers the scheme secret on it, then starts getLoginMaskPhone with a listener that turns the
 * result into onSuccess or onFailed. A missing proxy, an empty number, a reported failure and any
 * exception thrown while starting the request all end in onFailed.
 */
package com.mobile.auth.gatewayauth

import android.content.Context
import android.util.Log
import com.mobile.auth.gatewayauth.model.LoginPhoneInfo

/**
 * 通过 Proxy 的 getLoginMaskPhone + OnLoginPhoneListener 获取掩码手机号。
 */
object NumberAuthMaskPhoneBridge {
    private const val Tag = "NumberAuthMaskPhone"

    /**
     * 通过反射字段 [PhoneNumberAuthHelper] 内部 `e` 取 Proxy；失败时再新建 getInstance。
     */
    fun fetch(
        helper: PhoneNumberAuthHelper,
        context: Context,
        schemeSecret: String,
        timeoutMs: Int,
        onSuccess: (maskedPhone: String, vendor: String?) -> Unit,
        onFailed: (String) -> Unit,
    ) {
        try {
            val proxy = resolveProxy(helper, context)
            if (proxy == null) {
                onFailed("proxy null")
                return
            }
            proxy.setAuthSDKInfo(schemeSecret)
            proxy.getLoginMaskPhone(
                timeoutMs,
                schemeSecret,
                object : OnLoginPhoneListener {
                    override fun onGetLoginPhone(info: LoginPhoneInfo?) {
                        // Null info, a null number or a whitespace-only number all become an empty
                        // string here, so they are reported as a failure, not a success.
                        val p = info?.phoneNumber?.trim().orEmpty()
                        Log.i(Tag, "onGetLoginPhone phone=$p vendor=${info?.vendor}")
                        if (p.isEmpty()) {
                            onFailed("empty mask phone")
                        } else {
                            onSuccess(p, info?.vendor)
                        }
                    }

                    override fun onGetFailed(msg: String?) {
                        Log.w(Tag, "onGetFailed: $msg")
                        // A null or blank message is swapped for a fixed fallback, so onFailed
                        // always receives a non-blank reason.
                        onFailed(msg.orEmpty().ifBlank { "getLoginMaskPhone failed" })
                    }
                },
                true,
                false,
                "",
            )
        } catch (e: Exception) {
            Log.e(Tag, "fetch error", e)
            // An exception without a message still yields a reason, the word "exception".
            onFailed(e.message ?: "exception")
        }
    }

    /**
     * Prefers the proxy already held by the helper. If reading the field throws, or the field does
     * not hold a proxy, it falls back to getInstance with the application context and a listener
     * that ignores token results.
     */
    private fun resolveProxy(helper: PhoneNumberAuthHelper, context: Context): PhoneNumberAuthHelperProxy? {
        runCatching {
            val f = PhoneNumberAuthHelper::class.java.getDeclaredField("e")
            f.isAccessible = true
            val p = f.get(helper) as? PhoneNumberAuthHelperProxy
            // runCatching is inline, so this return leaves resolveProxy itself and skips the
            // fallback.
            if (p != null) return p
        }.onFailure { Log.w(Tag, "reflect field e failed: ${it.message}") }
        return PhoneNumberAuthHelperProxy.getInstance(
            context.applicationContext,
            object : TokenResultListener {
                override fun onTokenSuccess(p0: String?) {}
                override fun onTokenFailed(p0: String?) {}
            },
        )
    }
}
