/*
 * Wraps the API service calls that publish, edit, list and delete the user's posts, and the
 * category and region lookups. Lookups return their payload through api.unwrap, and writes go
 * through api.unwrapSuccess. Publish and update turn an HttpException into an API exception with a
 * fallback message. Region lists go through RegionListCache. The class keeps no state of its own
 * beyond the injected client.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.CategoryNode
import com.telrelia.app.data.api.MyPublishCategoryItem
import com.telrelia.app.data.api.MyPublishListData
import com.telrelia.app.data.api.PublishInfoBody
import com.telrelia.app.data.api.PublishInfoEditDetail
import com.telrelia.app.data.api.RegionItem
import com.telrelia.app.data.api.parsePublishInfoEditDetail
import com.telrelia.app.data.api.toApiException
import com.telrelia.app.data.cache.RegionListCache
import retrofit2.HttpException

/**
 * The default argument reads the app singleton, so TelreliaApp.instance must already exist when
 * this is built without a client.
 */
class PublishRepository(
    private val api: ApiClient = TelreliaApp.instance.apiClient
) {
    suspend fun categoryTree(): List<CategoryNode> =
        api.unwrap(api.service.categoryTree())

    suspend fun regionList(code: Long? = null): List<RegionItem> =
        RegionListCache.getOrFetch(code) {
            api.unwrap(api.service.regionList(code))
        }

    suspend fun searchRegion(name: String): List<RegionItem> =
        api.unwrap(api.service.searchRegion(name))

    suspend fun publish(body: PublishInfoBody, idempotencyKey: String) {
        try {
            // The idempotency key is trimmed, so " k1 " and "k1" send the same header value.
            val resp = api.service.publishInfo(body, idempotencyKey.trim())
            api.unwrapSuccess(resp)
        } catch (e: HttpException) {
            // Only HttpException is converted here; exceptions of other types propagate unchanged.
            throw e.toApiException("发布失败，请稍后重试")
        }
    }

    suspend fun fetchPublishDetail(infoId: Int): PublishInfoEditDetail {
        val data = api.unwrap(api.service.myPublishDetail(infoId))
        return parsePublishInfoEditDetail(data)
    }

    suspend fun updatePublish(
        infoId: Int,
        body: PublishInfoBody,
        idempotencyKey: String,
        ifMatch: String? = null
    ) {
        try {
            // ifMatch is trimmed and a blank result becomes null, e.g. "  " → null and " v2 " →
            // "v2".
            val resp = api.service.updatePublishInfo(
                id = infoId,
                body = body,
                idempotencyKey = idempotencyKey.trim(),
                ifMatch = ifMatch?.trim()?.takeIf { it.isNotBlank() }
            )
            api.unwrapSuccess(resp)
        } catch (e: HttpException) {
            throw e.toApiException("保存失败，请稍后重试")
        }
    }

    suspend fun myPublishCategories(): List<MyPublishCategoryItem> =
        api.unwrap(api.service.myPublishCategories())

    /**
     * Blank strings and ids ≤ 0 become null, e.g. categoryId 0 → null, but status is passed as
     * given, so 0 stays a filter.
     */
    suspend fun myPublishList(
        sinceId: String? = null,
        status: Int? = null,
        keyword: String? = null,
        infoType: Int? = null,
        categoryId: Int? = null,
        companyId: Int? = null
    ): MyPublishListData =
        api.unwrap(
            api.service.myPublishList(
                sinceId = sinceId?.takeIf { it.isNotBlank() },
                status = status,
                keyword = keyword?.takeIf { it.isNotBlank() },
                infoType = infoType,
                categoryId = categoryId?.takeIf { it > 0 },
                companyId = companyId?.takeIf { it > 0 }
            )
        )

    suspend fun deletePublish(infoId: Int) {
        api.unwrapSuccess(api.service.deleteMyPublish(infoId))
    }
}
