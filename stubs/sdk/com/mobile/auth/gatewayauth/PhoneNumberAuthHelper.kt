/*
 * Stand-in for Alibaba number auth's com.mobile.auth.gatewayauth.PhoneNumberAuthHelper (the
 * one-click login SDK's entry point, not served by any package registry). Like the SDK it hands its
 * work to the PhoneNumberAuthHelperProxy it holds in the private field `e`, which
 * NumberAuthMaskPhoneBridge reads. Here the carrier check and the token request both report that
 * one-click login is unavailable, so the app falls back to SMS login.
 */
package com.mobile.auth.gatewayauth

import android.content.Context

class PhoneNumberAuthHelper private constructor(private val e: PhoneNumberAuthHelperProxy) {
    private var uiConfig: AuthUIConfig? = null

    /** Whether the authorization page is up; it never opens here. */
    private var loginPageShown = false

    fun setAuthListener(listener: TokenResultListener) {
        e.listener = listener
    }

    fun setAuthSDKInfo(info: String) = e.setAuthSDKInfo(info)

    fun setAuthUIConfig(config: AuthUIConfig) {
        uiConfig = config
    }

    fun checkEnvAvailable(type: Int) = e.checkEnvAvailable(type)

    fun getLoginToken(context: Context, timeoutMs: Int) {
        loginPageShown = false
        e.getLoginToken(context, timeoutMs)
    }

    fun quitLoginPage() {
        loginPageShown = false
    }

    companion object {
        const val SERVICE_TYPE_LOGIN = 2

        private var instance: PhoneNumberAuthHelper? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, listener: TokenResultListener?): PhoneNumberAuthHelper? {
            instance?.let { return it }
            val proxy = PhoneNumberAuthHelperProxy.getInstance(context, listener) ?: return null
            return PhoneNumberAuthHelper(proxy).also { instance = it }
        }
    }
}
