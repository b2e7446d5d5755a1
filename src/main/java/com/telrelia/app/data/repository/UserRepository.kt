/*
 * Wraps ApiClient calls for a user's favorites and browse history. Most reads and writes pass the
 * raw service response through api.unwrap or api.unwrapSuccess, while recording a visit skips that
 * step. Optional text filters that are blank are turned into null first.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.BatchFavoriteBody
import com.telrelia.app.data.api.BrowseHistoryBody
import com.telrelia.app.data.api.BrowseHistoryListData
import com.telrelia.app.data.api.FavoriteCompanyListData
import com.telrelia.app.data.api.FavoriteInfoListData
import com.telrelia.app.data.api.FavoriteUserListData

/**
 * The default takes the ApiClient from TelreliaApp.instance at construction, and a caller
 * may pass another one instead.
 */
class UserRepository(
    private val api: ApiClient = TelreliaApp.instance.apiClient
) {
    /**
     * Each list method fixes its own favoriteType (0 info, 1 company, 2 user), and ifBlank turns
     * "" or "  " into null so blank text is never sent as a filter.
     */
    suspend fun favoriteInfoList(sinceId: String? = null, keyword: String? = null): FavoriteInfoListData =
        api.unwrap(api.service.favoriteInfoList(favoriteType = 0, sinceId = sinceId?.ifBlank { null }, keyword = keyword?.ifBlank { null }))

    suspend fun favoriteCompanyList(sinceId: String? = null, keyword: String? = null): FavoriteCompanyListData =
        api.unwrap(api.service.favoriteCompanyList(favoriteType = 1, sinceId = sinceId?.ifBlank { null }, keyword = keyword?.ifBlank { null }))

    suspend fun favoriteUserList(sinceId: String? = null, keyword: String? = null): FavoriteUserListData =
        api.unwrap(api.service.favoriteUserList(favoriteType = 2, sinceId = sinceId?.ifBlank { null }, keyword = keyword?.ifBlank { null }))

    /**
     * favoriteType picks which favorite list the itemIds are removed from.
     */
    suspend fun batchUnfavorite(favoriteType: Int, itemIds: List<Int>) {
        api.unwrapSuccess(api.service.batchDeleteFavorites(BatchFavoriteBody(favoriteType, itemIds)))
    }

    suspend fun browseHistoryList(
        sinceId: String? = null,
        browseType: Int = 0,
        infoType: Int? = null
    ): BrowseHistoryListData {
        // Only sinceId is blank-checked. browseType defaults to 0 and infoType is passed
        // unchanged, null included.
        return api.unwrap(
            api.service.browseHistoryList(
                sinceId = sinceId?.ifBlank { null },
                browseType = browseType,
                infoType = infoType
            )
        )
    }

    // Best effort: any failure while recording is swallowed.
    suspend fun recordBrowseHistory(browseType: Int, itemId: Int) {
        runCatching {
            // The response is never unwrapped, so an error result from the server is ignored as
            // well.
            api.service.recordBrowseHistory(
                BrowseHistoryBody(browse_type = browseType, item_id = itemId)
            )
        }
    }

    suspend fun recordBrowseInfoHistory(infoId: Int) {
        // Uses browseType 0, the same value browseHistoryList reads by default.
        recordBrowseHistory(browseType = 0, itemId = infoId)
    }

    suspend fun clearBrowseHistory(browseType: Int) {
        // Clears history for the given browseType only.
        api.unwrapSuccess(api.service.clearBrowseHistory(browseType))
    }
}
