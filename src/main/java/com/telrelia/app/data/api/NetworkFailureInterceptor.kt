/*
 * Turns I/O failures from further down the OkHttp chain into exceptions that carry a user-facing
 * tip, and reports each tip to NetworkUnavailableNotifier; failures with no tip are rethrown as
 * they are.
 */
package com.telrelia.app.data.api

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 将底层 [IOException]（DNS / 连接失败等）转为面向用户的提示信息后抛出，并登记网络不可用提示。
 */
class NetworkFailureInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            return chain.proceed(chain.request())
        } catch (e: IOException) {
            // Cancelled calls are rethrown before any tip is recorded.
            if (isCallCanceled(e)) throw e
            val tip = userFacingNetworkMessage(e)
                ?: if (looksLikeNetworkFailureMessage(e.message)) "连接不上服务器" else null
            if (tip != null) {
                NetworkUnavailableNotifier.onNetworkUnavailable(tip)
                // 原异常信息已是提示文案时直接重抛，否则包装成带提示文案的异常
                if (e.message == tip) throw e
                throw IOException(tip, e)
            }
            throw e
        }
    }
}
