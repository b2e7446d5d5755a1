/*
 * Stand-in for QQ connect's com.tencent.tauth.IUiListener (Tencent open-platform SDK, not served by
 * any package registry). Only the callbacks the app implements.
 */
package com.tencent.tauth

interface IUiListener {
    fun onComplete(response: Any?)

    fun onError(e: UiError?)

    fun onCancel()

    fun onWarning(code: Int)
}
