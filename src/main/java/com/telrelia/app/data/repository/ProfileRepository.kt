/*
 * Reads profile data through the shared ApiClient: each fetch passes one service call to
 * api.unwrap, and fetchProfile also runs the result through parseUserProfileCompanyData.
 * saveProfile is the only write, and it updates AuthRepository after unwrapSuccess returns.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.ProfileEditBody
import com.telrelia.app.data.api.UserCompanyProfile
import com.telrelia.app.data.api.UserProfileCompanyData
import com.telrelia.app.data.api.UserProfilePageData
import com.telrelia.app.data.api.UserSnapshotData
import com.telrelia.app.data.api.parseUserProfileCompanyData

class ProfileRepository(
    private val api: ApiClient = TelreliaApp.instance.apiClient,
) {
    suspend fun fetchUserProfile(): UserCompanyProfile =
        api.unwrap(api.service.userProfile())

    suspend fun fetchUserProfileById(userId: Int): UserProfilePageData? =
        api.unwrap(api.service.userProfileById(userId))

    suspend fun fetchUserSnapshot(userId: Int): UserSnapshotData =
        api.unwrap(api.service.userSnapshot(userId))

    suspend fun fetchProfile(): UserProfileCompanyData =
        parseUserProfileCompanyData(api.unwrap(api.service.userProfileCompany()))

    /**
     * 提交资料修改；`ifMatch` 去空白后为空则不传。成功后同步当前账号的用户名与头像。
     */
    suspend fun saveProfile(
        body: ProfileEditBody,
        idempotencyKey: String,
        ifMatch: String? = null,
    ) {
        // A blank key is still sent, as an empty string after trimming, whereas ifMatch becomes
        // null.
        val trimmedKey = idempotencyKey.trim()
        val nonBlankIfMatch = ifMatch?.trim()?.takeIf { it.isNotBlank() }
        val resp = api.service.editUserProfile(body, trimmedKey, nonBlankIfMatch)
        api.unwrapSuccess(resp)
        // Reached only if unwrapSuccess returns without throwing, so the local account gets the
        // submitted username and avatar.
        AuthRepository().syncActiveAccountProfile(body.username, body.avatar)
    }
}
