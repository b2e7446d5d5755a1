/*
 * Turns the `ads` object of an index JSON payload into the four home-page ad slots. parseHomeAds
 * fills each slot through pick, which prefers the value stored under the slot's own key and
 * otherwise searches every value for an ad whose key matches. parseAd accepts snake_case or
 * camelCase fields and recurses into children. Entries with no usable key or nothing to show
 * become null, and exceptions are logged rather than thrown.
 */
package com.telrelia.app.data.api

import android.util.Log
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 解析 index JSON 中的 `ads`（[JsonObject]）；单个广告解析失败不影响其他广告位。
 */
object IndexAdsParser {
    private const val Tag = "IndexAdsParser"

    /**
     * A null ads object and any exception while filling the slots both give all four slots as
     * null.
     */
    fun parseHomeAds(ads: JsonObject?): IndexHomeAds {
        if (ads == null) {
            return IndexHomeAds(
                left = null,
                topRight = null,
                bottomRight = null,
                topCorner = null,
            )
        }
        return runCatching {
            IndexHomeAds(
                left = pick(ads, "index_left"),
                topRight = pick(ads, "index_right_up"),
                bottomRight = pick(ads, "index_right_down"),
                topCorner = pick(ads, "index_top_corner"),
            )
        }.onFailure { Log.w(Tag, "parseHomeAds failed: ${it.message}") }
            .getOrElse { IndexHomeAds(null, null, null, null) }
    }

    /**
     * If the slot's own value is missing or unusable, the first other value whose ad_key equals
     * slotKey wins. For example, an entry stored under "banner" with ad_key "index_left" fills
     * index_left.
     */
    private fun pick(map: JsonObject, slotKey: String): IndexAd? {
        val slot = map[slotKey]
        parseAd(slot, slotKey)?.let { return it }
        for (v in map.values) {
            // No fallback key is passed here, so values without ad_key or adKey are skipped.
            val ad = parseAd(v) ?: continue
            if (ad.ad_key == slotKey) return ad
        }
        return null
    }

    fun parseAd(element: JsonElement?, fallbackKey: String? = null): IndexAd? {
        val obj = element as? JsonObject ?: return null
        return runCatching {
            val key = string(obj, "ad_key")
                ?: string(obj, "adKey")
                ?: fallbackKey?.trim()
                ?: ""
            if (key.isEmpty()) return@runCatching null

            val children = obj["children"]?.let { parseChildren(it, key) } ?: emptyList()
            val imageUrl = string(obj, "image_url") ?: string(obj, "imageUrl")
            val linkUrl = string(obj, "link_url") ?: string(obj, "linkUrl")
            val title = string(obj, "title")
            val content = string(obj, "content")

            // Text in content alone does not count, so an ad with only content is dropped.
            val hasRenderable = !imageUrl.isNullOrBlank() ||
                !linkUrl.isNullOrBlank() ||
                !title.isNullOrBlank() ||
                children.isNotEmpty()
            if (!hasRenderable) return@runCatching null

            IndexAd(
                ad_key = key,
                title = title,
                image_url = imageUrl,
                link_url = linkUrl,
                content = content,
                children = children.takeIf { it.isNotEmpty() },
            )
        }.onFailure { Log.w(Tag, "parseAd failed: ${it.message}") }
            .getOrNull()
    }

    private fun parseChildren(element: JsonElement, parentKey: String): List<IndexAd> {
        val arr = element as? JsonArray ?: return emptyList()
        // The index is the position in the array, so a child at position 2 without its own key
        // becomes "index_left_2" even if earlier children were dropped.
        return arr.mapIndexedNotNull { index, el ->
            parseAd(el, "${parentKey}_$index")
        }
    }

    private fun string(obj: JsonObject, key: String): String? {
        val el = obj[key] ?: return null
        if (el is JsonNull) return null
        val primitive = el as? JsonPrimitive ?: return null
        // Numbers and booleans come back as their text. Whitespace-only text becomes null.
        val s = primitive.contentOrNull?.trim().orEmpty()
        return s.takeIf { it.isNotEmpty() }
    }
}
