/*
 * Turns home-page ad data into display decisions. A slot-keyed map from the server becomes an
 * IndexHomeAds, mergeWith overlays a newer result onto an older one field by field, and
 * carouselSlides with hasVisibleContent decide whether a slot has any image to show.
 */
package com.telrelia.app.data.api

const val PUBLISH_MAX_CATEGORIES = 10

const val PUBLISH_MAX_REGIONS = 10

//  轮播展示切片：优先取有图的子项；没有则看主 ad 是否有图；都没有则返回空。
fun com.telrelia.app.data.api.IndexAd?.carouselSlides(): List<com.telrelia.app.data.api.IndexAd> {
    if (this == null) return emptyList()
    val kids = children.orEmpty().filter { !it.image_url.isNullOrBlank() }
    // Children with images win over the parent's own image; e.g. with two children where one has a
    // blank image_url, the result is one slide.
    if (kids.isNotEmpty()) return kids
    if (!image_url.isNullOrBlank()) return listOf(this)
    return emptyList()
}

fun com.telrelia.app.data.api.IndexAd?.hasVisibleContent(): Boolean =
    this != null && carouselSlides().isNotEmpty()

fun Map<String, com.telrelia.app.data.api.IndexAd>?.toIndexHomeAds(): IndexHomeAds {
    if (this.isNullOrEmpty()) return IndexHomeAds()
    return IndexHomeAds(
        left = pickIndexAd(this, "index_left"),
        topRight = pickIndexAd(this, "index_right_up"),
        bottomRight = pickIndexAd(this, "index_right_down"),
        topCorner = pickIndexAd(this, "index_top_corner")
    )
}

// 先按 map 的键取，找不到再按 ad_key 匹配
private fun pickIndexAd(
    map: Map<String, com.telrelia.app.data.api.IndexAd>,
    slotKey: String
): com.telrelia.app.data.api.IndexAd? =
    map[slotKey] ?: map.values.firstOrNull { it.ad_key == slotKey }

/**
 * A null incoming slot keeps the existing ad, so a partial result never clears a filled slot.
 */
fun IndexHomeAds.mergeWith(incoming: IndexHomeAds): IndexHomeAds {
    return IndexHomeAds(
        left = incoming.left ?: this.left,
        topRight = incoming.topRight ?: this.topRight,
        bottomRight = incoming.bottomRight ?: this.bottomRight,
        topCorner = incoming.topCorner ?: this.topCorner
    )
}

/**
 * topCorner is not checked, so an ad only in the corner slot gives false.
 */
fun IndexHomeAds.hasVisibleAd(): Boolean =
    left.hasVisibleContent() || topRight.hasVisibleContent() || bottomRight.hasVisibleContent()
