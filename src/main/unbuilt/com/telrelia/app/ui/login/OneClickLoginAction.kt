/*
 * Performs a phone one-click login with the SDK access token and the UI state's target user, then
 * brings the view-model flags and the auth page in line with the outcome.
 */
package com.telrelia.app.ui.login

import com.telrelia.app.util.AliyunNumberAuthHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

class OneClickLoginAction(
    private val viewModel: LoginViewModel,
    private val accessToken: String,
    private val state: LoginUiState,
) {
    suspend operator fun invoke() {
        // Only a positive targetUserId is sent, so 0 or a negative value becomes null.
        val targetUserId = state.targetUserId.takeIf { it > 0 }
        runCatching {
            viewModel.repo.phoneOneClickLogin(accessToken, targetUserId)
        }.onSuccess {
            viewModel.pendingOneClickAccessToken = null
            // 先退授权页，再更新状态
            AliyunNumberAuthHelper.quitLoginPage()
            viewModel._state.update { it.copy(isLoading = false, isLoggedIn = true, showAccountSelector = false) }
            viewModel.oneClickSdkTokenAccepted = false
        }.onFailure { e ->
            if (viewModel.tryShowNeedSelectAccount(e)) {
                viewModel.pendingOneClickAccessToken = accessToken
                // 稍微延迟后再关授权页
                delay(16)
                AliyunNumberAuthHelper.quitLoginPage()
                return@onFailure
            }
            // Any other failure resets both SDK flags and clears loading before the toast.
            viewModel.oneClickSdkTokenAccepted = false
            viewModel.authPageAutoPresented = false
            AliyunNumberAuthHelper.quitLoginPage()
            viewModel._state.update { it.copy(isLoading = false) }
            viewModel.toastError(e, "一键登录失败")
        }
    }
}
