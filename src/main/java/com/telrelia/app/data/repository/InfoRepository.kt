/*
 * Wraps the shared API client's info endpoints for item detail, a user's phone data, favorites and
 * a user's published items. Each call returns the payload that unwrap extracts, or whatever unwrap
 * throws, so callers never handle raw responses.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.FavoriteBody
import com.telrelia.app.data.api.InfoDetailData
import com.telrelia.app.data.api.InfoListData
import com.telrelia.app.data.api.InfoPhoneData

class InfoRepository(
    private val api: ApiClient = TelreliaApp.instance.apiClient,
) {

    suspend fun detail(id: Int): InfoDetailData = api.unwrap(api.service.infoDetail(id))

    suspend fun phone(userId: Int): InfoPhoneData = api.unwrap(api.service.infoPhone(userId))

    /** @param favor true 添加收藏，false 取消收藏 */
    suspend fun setFavorite(infoId: Int, favor: Boolean) {
        // favorite_type is always 0 (info) here, so only infoId tells the favorites apart, and one
        // body serves both adding and removing.
        val body = FavoriteBody(favorite_type = 0, item_id = infoId)
        val res = if (favor) api.service.addFavorite(body) else api.service.removeFavorite(body)
        // Nothing is returned; the response only goes through unwrapSuccess.
        api.unwrapSuccess(res)
    }

    suspend fun loadUserPublishedItems(
        userId: Int,
        sinceId: String? = null,
        infoType: Int? = null,
    ): InfoListData {
        // A null sinceId or infoType is forwarded unchanged, and the defaults let a caller omit
        // both.
        val res = api.service.userProfileInfos(
            userId = userId,
            sinceId = sinceId,
            type = infoType,
        )
        return api.unwrap(res)
    }
}
