/*
 * Each call builds a fresh ProfileRepository, and runCatching captures any Throwable, so callers
 * inspect the Result.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.data.api.UserCompanyProfile

/**
 * 切换账号时拉取用户资料，失败时包装为 [Result] 的失败值。
 */
class SwitchAccountProfileFetch {
    suspend operator fun invoke(): Result<UserCompanyProfile> = runCatching {
        ProfileRepository().fetchUserProfile()
    }
}
