/*
 * Stand-in for QQ connect's com.tencent.tauth.Tencent (Tencent open-platform SDK, not served by any
 * package registry). QQ sign-in cannot complete here: login reports an error to its listener
 * (posted to the main looper: the SDK's results come after login() has returned), and no activity
 * result ever carries a QQ login result. The instance keeps the token and
 * openid the app sets.
 */
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

class Tencent private constructor() {
    private var accessToken: String? = null
    private var expiresIn: String? = null

    var openId: String? = null

    fun login(activity: Activity, scope: String, listener: IUiListener): Int {
        Handler(Looper.getMainLooper()).post {
            listener.onError(UiError(ERROR_UNAVAILABLE, "QQ登录不可用", "QQ connect is not available here"))
        }
        return ERROR_UNAVAILABLE
    }

    fun setAccessToken(token: String?, expiresIn: String?) {
        this.accessToken = token
        this.expiresIn = expiresIn
    }

    companion object {
        /** The SDK's code for a login that cannot be started. */
        private const val ERROR_UNAVAILABLE = -6

        @JvmStatic
        fun createInstance(appId: String, context: Context, fileProviderAuthority: String): Tencent? =
            if (appId.isBlank()) null else Tencent()

        /** Nothing routes a QQ result through an activity here, so no listener is called. */
        @JvmStatic
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener): Boolean = false
    }
}
