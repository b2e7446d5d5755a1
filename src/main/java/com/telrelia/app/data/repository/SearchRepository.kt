/*
 * Fetches hot search terms and search results through the shared API client, unwrapping each
 * response and passing the raw search payload to parseSearchResponse to build one SearchPageData
 * page.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.SearchPageData
import com.telrelia.app.data.api.parseSearchResponse

class SearchRepository(
    private val api: ApiClient = TelreliaApp.instance.apiClient,
) {
    suspend fun hotSearch(): List<String> = api.unwrap(api.service.hotSearch())

    suspend fun search(
        query: String,
        type: Int? = null,
        sinceId: String? = null,
        cityCode: Long? = null,
    ): SearchPageData {
        // A blank sinceId and a cityCode of zero or less are both passed as null, so sinceId " "
        // with cityCode 0 sends only query and type.
        val raw = api.unwrap(
            api.service.search(
                query,
                type,
                sinceId?.takeIf { it.isNotBlank() },
                cityCode?.takeIf { it > 0 },
            )
        )
        return parseSearchResponse(raw)
    }
}
