/*
 * Mirrors the WeChat flow for QQ. A login result with both an access token and an open ID is
 * exchanged through the repository. Anything else clears loading and shows an error toast. The
 * outcome is tracked as a login_result event before the shared state is updated.
 */
package com.telrelia.app.ui.login

import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.util.AliyunNumberAuthHelper
import com.telrelia.app.util.QQAuthHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class QqLoginCollector(
    private val viewModel: LoginViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<QQAuthHelper.AuthResult> {
    override suspend fun emit(value: QQAuthHelper.AuthResult) {
        if (value.purpose != QQAuthHelper.Purpose.Login) return

        if (!value.ok) {
            viewModel._state.update { it.copy(loading = false) }
            viewModel.toastError(value.errorMessage, "QQ登录失败")
            return
        }

        val accessToken = value.accessToken.orEmpty()
        val openId = value.openId.orEmpty()
        // Both values are required. A null or blank value in either field, such as a token with an
        // empty openId, fails here before any repository call.
        if (accessToken.isBlank() || openId.isBlank()) {
            viewModel._state.update { it.copy(loading = false) }
            viewModel.toastError("QQ授权失败")
            return
        }

        scope.runCatching {
            viewModel.repo.qqLogin(accessToken, openId)
        }.onSuccess {
            BehaviorTracker.track("login_result", mapOf("provider" to "qq", "success" to true))

            // The number-auth page is closed before success is set, the same order the
            // one-click flow follows.
            AliyunNumberAuthHelper.quitLoginPage()
            viewModel._state.update { it.copy(loading = false, success = true) }
        }.onFailure { e ->
            BehaviorTracker.track("login_result", mapOf("provider" to "qq", "success" to false, "error" to (e.message ?: "")))
            viewModel._state.update { it.copy(loading = false) }
            viewModel.toastError(e, "QQ登录失败")
        }
    }
}
