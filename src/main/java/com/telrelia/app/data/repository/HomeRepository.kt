/*
 * Loads home-feed data from the shared ApiClient, choosing among the index, plain and recommended
 * info-list endpoints. Each method returns whatever api.unwrap yields from its call. Paging uses a
 * sinceId cursor.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.IndexPageData
import com.telrelia.app.data.api.InfoListData

class HomeRepository(private val api: ApiClient = TelreliaApp.instance.apiClient) {

    /**
     * Only sinceId is normalized here: a blank cursor such as "" or " " is sent as null, while
     * null filters stay null.
     */
    suspend fun loadIndex(
        categoryId: Int? = null,
        recommend: Int? = null,
        infoType: Int? = null,
        sinceId: String? = null
    ): IndexPageData = api.unwrap(
        api.service.index(
            categoryId = categoryId,
            recommend = recommend,
            infoType = infoType,
            sinceId = sinceId?.takeIf { it.isNotBlank() }
        )
    )

    suspend fun loadInfoList(
        infoType: Int,
        recommend: Boolean,
        categoryId: Int?,
        sinceId: String?
    ): InfoListData {
        // recommend picks the endpoint: false calls infoList and true calls infoListRecommend,
        // both with the same filters. sinceId is not checked for blanks on this path.
        val call = if (!recommend) {
            api.service.infoList(type = infoType, sinceId = sinceId, cateId = categoryId)
        } else {
            api.service.infoListRecommend(type = infoType, sinceId = sinceId, cateId = categoryId)
        }
        return api.unwrap(call)
    }

    /**
     * Gives the same result as loadInfoList; only the parameter order differs.
     */
    suspend fun loadMore(
        recommend: Boolean,
        categoryId: Int?,
        sinceId: String?,
        infoType: Int
    ): InfoListData = loadInfoList(infoType, recommend, categoryId, sinceId)
}
