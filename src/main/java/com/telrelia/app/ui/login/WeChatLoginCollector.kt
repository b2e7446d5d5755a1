/*
 * Turns WeChat authorization results meant for login into an account login. A failed result, or
 * one without a code, clears loading and shows an error toast. A usable code goes to the
 * repository, and the outcome is tracked as a login_result event before the shared state is
 * updated, and on success the number-auth page is closed.
 */
package com.telrelia.app.ui.login

import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.util.AliyunNumberAuthHelper
import com.telrelia.app.util.WeChatAuthHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class WeChatLoginCollector(
    private val viewModel: LoginViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<WeChatAuthHelper.AuthResult> {
    override suspend fun emit(value: WeChatAuthHelper.AuthResult) {
        // Results with any other purpose belong to other flows, so they return without touching
        // the loading state.
        if (value.purpose != WeChatAuthHelper.Purpose.Login) return

        if (!value.ok) {
            viewModel._state.update { it.copy(loading = false) }
            viewModel.toastError(value.errorMessage, "微信登录失败")
            return
        }

        // A null code becomes empty, so null and blank codes take the same failure path with no
        // network call.
        val code = value.code.orEmpty()
        if (code.isBlank()) {
            viewModel._state.update { it.copy(loading = false) }
            viewModel.toastError("微信授权失败")
            return
        }

        scope.runCatching {
            viewModel.repo.wechatLogin(code)
        }.onSuccess {
            BehaviorTracker.track("login_result", mapOf("provider" to "wechat", "success" to true))

            AliyunNumberAuthHelper.quitLoginPage()
            viewModel._state.update { it.copy(loading = false, success = true) }
        }.onFailure { e ->
            BehaviorTracker.track("login_result", mapOf("provider" to "wechat", "success" to false, "error" to (e.message ?: "")))
            viewModel._state.update { it.copy(loading = false) }
            viewModel.toastError(e, "微信登录失败")
        }
    }
}
