/*
 * Loads quote pages and price history through the shared ApiClient, unwrapping each response; the
 * page loaders first turn blank query ids into null.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.QuoteHistoryData
import com.telrelia.app.data.api.QuotePageData

class QuoteRepository(
    private val api: ApiClient = TelreliaApp.instance.apiClient,
) {
    suspend fun loadIndex(id: String? = null, sinceId: String? = null): QuotePageData {
        val nonBlankId = id?.takeIf { it.isNotBlank() }
        val nonBlankSinceId = sinceId?.takeIf { it.isNotBlank() }
        return api.unwrap(api.service.quoteIndex(nonBlankId, nonBlankSinceId))
    }

    suspend fun loadList(id: String, sinceId: String? = null): QuotePageData {
        // "0" also counts as no cursor here: sinceId "0" sends null, while loadIndex would pass
        // "0" through.
        val sinceIdOrNull = sinceId?.takeIf { it.isNotBlank() && it != "0" }
        return api.unwrap(api.service.quoteList(id, sinceIdOrNull))
    }

    suspend fun loadHistory(priceFuturesId: Int, months: Int): QuoteHistoryData =
        api.unwrap(api.service.quoteHistory(priceFuturesId, months))

}
