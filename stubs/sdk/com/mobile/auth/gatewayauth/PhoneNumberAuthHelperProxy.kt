/*
 * Stand-in for Alibaba number auth's com.mobile.auth.gatewayauth.PhoneNumberAuthHelperProxy (the
 * SDK's internal worker, not served by any package registry). There is no carrier gateway here, so
 * every carrier request fails the way the SDK reports a device without mobile data: code 600008.
 */
package com.mobile.auth.gatewayauth

import android.content.Context

class PhoneNumberAuthHelperProxy private constructor(
    @Volatile internal var listener: TokenResultListener?,
) {
    private var authSdkInfo: String? = null

    fun setAuthSDKInfo(info: String) {
        authSdkInfo = info
    }

    internal fun checkEnvAvailable(type: Int) = fail()

    internal fun getLoginToken(context: Context, timeoutMs: Int) = fail()

    fun getLoginMaskPhone(
        timeoutMs: Int,
        secret: String,
        listener: OnLoginPhoneListener,
        a: Boolean,
        b: Boolean,
        c: String,
    ) {
        listener.onGetFailed(UNAVAILABLE)
    }

    private fun fail() {
        listener?.onTokenFailed(UNAVAILABLE)
    }

    companion object {
        internal const val UNAVAILABLE = "{\"code\":\"600008\",\"msg\":\"蜂窝网络未开启\"}"

        private var instance: PhoneNumberAuthHelperProxy? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, listener: TokenResultListener?): PhoneNumberAuthHelperProxy? {
            val current = instance ?: PhoneNumberAuthHelperProxy(listener).also { instance = it }
            if (listener != null) current.listener = listener
            return current
        }
    }
}
