/*
 * Builds a PublishInfoEditDetail from a JSON response by unwrapping the detail object and reading
 * each field through the shared readJson helpers. List fields are trimmed or capped before the
 * result is assembled.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * 解析发布信息的编辑详情；无法取得详情对象时返回默认值。
 */
internal fun parsePublishInfoEditDetail(root: JsonElement): PublishInfoEditDetail {
    // When no detail object can be found, an all-default detail is returned instead of an error.
    val o = unwrapDetailObject(root) ?: return PublishInfoEditDetail()
    val imageUrls = readJsonStringList(o, "image_urls")
    val videoUrls = readPublishVideoUrls(o)
    val coverRaw = readJsonAlignedStringList(o, "video_cover_urls")
    val videoCoverUrls = coverRaw.take(videoUrls.size)

    val categoryIds = readJsonIntList(o, "category_ids")
    val singleCat = readJsonIntOrNull(o, "category_id")
    // A non-empty category_ids list wins and is capped at 10 entries. Otherwise a positive
    // category_id becomes a one-item list, so 0 or a missing value gives an empty list.
    val catIds = when {
        categoryIds.isNotEmpty() -> categoryIds.take(10)
        singleCat != null && singleCat > 0 -> listOf(singleCat)
        else -> emptyList()
    }

    // City codes are capped at 10 entries, but city names are not.
    val cityCodes = readJsonLongList(o, "city_codes").take(10)
    val cityNames = readJsonStringList(o, "city_names")

    return PublishInfoEditDetail(
        info_id = readJsonInt(o, "info_id"),
        info_type = readJsonInt(o, "info_type"),
        title = readJsonString(o, "title").orEmpty(),
        desc = readJsonString(o, "desc"),
        image_urls = imageUrls,
        cover_url = readJsonString(o, "cover_url"),
        video_urls = videoUrls,
        video_cover_urls = videoCoverUrls,
        category_ids = catIds,
        quantity = readJsonDouble(o, "quantity"),
        price_max = readJsonDouble(o, "price_max"),
        price_min = readJsonDouble(o, "price_min"),
        updated_at = readJsonString(o, "updated_at"),
        city_codes = cityCodes,
        city_names = cityNames,
        company_id = readJsonIntOrNull(o, "company_id")?.takeIf { it > 0 } ?: 0
    )
}
