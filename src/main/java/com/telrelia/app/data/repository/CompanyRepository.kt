/*
 * Wraps ApiClient service calls for companies, favorites and regions, passing each raw response
 * through api.unwrap or api.unwrapSuccess so callers get plain data. Optional string filters are
 * turned into null when blank, so the service never receives empty strings. Both favorite methods
 * build the same FavoriteBody shape and differ only in the target type code. Region lists go
 * through RegionListCache, while region search and other lookups always hit the service. The
 * default constructor argument reads TelreliaApp.instance, so the app instance must exist before
 * a repository is built without an explicit client.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.CompanyDetailData
import com.telrelia.app.data.api.CompanyListData
import com.telrelia.app.data.api.CompanySnapshotData
import com.telrelia.app.data.api.CompanyTypeJobTitleData
import com.telrelia.app.data.api.FavoriteBody
import com.telrelia.app.data.api.InfoListData
import com.telrelia.app.data.api.RegionItem
import com.telrelia.app.data.cache.RegionListCache

/** 企业相关接口：详情、动态列表、快照、收藏切换、企业列表与行政区域。 */
class CompanyRepository(
    private val api: ApiClient = TelreliaApp.instance.apiClient
) {
    /** 企业详情。 */
    suspend fun detail(companyId: Int): CompanyDetailData =
        api.unwrap(api.service.companyDetail(companyId))

    /** 企业动态列表；空白的 [sinceId] 按 null 传递。 */
    suspend fun infos(
        companyId: Int,
        sinceId: String? = null,
        type: Int? = null
    ): InfoListData =
        api.unwrap(
            api.service.companyInfos(
                id = companyId,
                sinceId = sinceId?.takeIf { it.isNotBlank() },
                type = type
            )
        )

    /** 企业快照。 */
    suspend fun snapshot(companyId: Int): CompanySnapshotData =
        api.unwrap(api.service.companySnapshot(companyId))

    /**
     * 收藏或取消收藏公司。
     * targetType 1=公司、2=用户；[favor] true 为收藏，false 为取消。
     */
    suspend fun setCompanyFavorite(companyId: Int, favor: Boolean) {
        // The same body goes to both endpoints, so favor only chooses between addFavorite and
        // removeFavorite.
        val body = FavoriteBody(favorite_type = 1, item_id = companyId)
        // unwrapSuccess is used because nothing is returned to the caller; the function yields
        // Unit either way.
        if (favor) api.unwrapSuccess(api.service.addFavorite(body))
        else api.unwrapSuccess(api.service.removeFavorite(body))
    }

    /** targetType=2，[userId] 为目标用户 id。 */
    suspend fun setUserFavorite(userId: Int, favor: Boolean) {
        // Mirrors setCompanyFavorite; only the targetType code changes, so a user id and a company
        // id with the same number stay distinct.
        val body = FavoriteBody(favorite_type = 2, item_id = userId)
        // Both branches share one body, so toggling twice sends identical payloads to opposite
        // endpoints.
        if (favor) api.unwrapSuccess(api.service.addFavorite(body))
        else api.unwrapSuccess(api.service.removeFavorite(body))
    }

    /**
     * 企业列表。
     *  - sinceId：空白或 "0" 时按 null 传递
     *  - type：公司类型筛选，null 不筛
     *  - region：省份，空白时按 null 传递
     *  - cityName：城市，空白时按 null 传递
     */
    suspend fun loadList(sinceId: String? = null, type: Int? = null, region: String? = null, cityName: String? = null): CompanyListData =
        api.unwrap(
            api.service.companyList(
                sinceId = sinceId?.takeIf { it.isNotBlank() && it != "0" },
                type = type,
                region = region?.takeIf { it.isNotBlank() },
                cityName = cityName?.takeIf { it.isNotBlank() }
            )
        )

    /** 行政区域列表，经 [RegionListCache] 缓存。 */
    suspend fun loadRegions(): List<RegionItem> =
        RegionListCache.getOrFetch(null) {
            // This lambda is handed to RegionListCache under a null key; whether the network call
            // runs is decided by the cache, not here.
            api.unwrap(api.service.regionList())
        }

    /** 按名称搜索行政区域。 */
    suspend fun searchRegion(name: String): List<RegionItem> =
        api.unwrap(api.service.searchRegion(name))

    /** 公司类型与职位名称。 */
    suspend fun loadTypeJobTitle(): CompanyTypeJobTitleData =
        api.unwrap(api.service.companyTypeJobTitle())
}
