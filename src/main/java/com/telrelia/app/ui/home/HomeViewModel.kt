/*
 * Helpers for the home feed. They sort sections into home tabs or standalone panels, merge feed
 * pages without repeating an info_id, read an item's price, company and verification, and lay
 * items into a two-column waterfall by estimated card height.
 */
package com.telrelia.app.ui.home

import com.telrelia.app.data.api.IndexInformationItem
import com.telrelia.app.media.listPriceText

internal fun MainSection.isHomeTab(): Boolean =
    this == MainSection.Home || this == MainSection.Category

internal fun MainSection.isStandalonePanel(): Boolean =
    this == MainSection.Quote || this == MainSection.Company

/** Concatenates batches, keeping only the first item for each info_id. */
internal fun mergeInfoItems(vararg batches: List<IndexInformationItem>): List<IndexInformationItem> {
    // The set keeps the first item for each info_id across all batches, in order. Passing the
    // current list first and a new page second keeps existing items in place. Items whose info_id
    // is null all share one key, so only the first of them survives.
    val seen = LinkedHashSet<Any?>()
    val out = mutableListOf<IndexInformationItem>()
    for (batch in batches) {
        for (item in batch) {
            if (seen.add(item.info_id)) out.add(item)
        }
    }
    return out
}

internal fun IndexInformationItem.displayPrice(): String =
    listPriceText(price_min, price_max)

internal fun IndexInformationItem.hasFeedCompany(): Boolean =
    !company?.company_name?.trim().isNullOrBlank()

internal fun IndexInformationItem.isVerified(): Boolean =
    (company?.verify_status ?: 0) > 0

/** Distributes items into two columns, always appending to the shorter one. */
internal fun splitWaterfall(
    items: List<IndexInformationItem>,
): Pair<List<IndexInformationItem>, List<IndexInformationItem>> {
    val left = mutableListOf<IndexInformationItem>()
    val right = mutableListOf<IndexInformationItem>()
    var leftHeight = 0f
    var rightHeight = 0f
    for (item in items) {
        val height = estimateWaterfallCardHeight(item)
        // Ties go left, so the first item lands left. For heights 1.22, 1.0 and 1.5, the items go
        // left, right, right, because 1.22 > 1.0 on both later checks.
        if (leftHeight <= rightHeight) {
            left.add(item)
            leftHeight += height
        } else {
            right.add(item)
            rightHeight += height
        }
    }
    return left to right
}

/**
 * Starts from a base of 1. A non-blank title adds 0.42 if it is longer than 18 characters and 0.22
 * otherwise, a price adds 0.12 and a company name adds 0.28. A long-titled, priced item with a
 * company scores 1.82.
 */
private fun estimateWaterfallCardHeight(item: IndexInformationItem): Float {
    var h = 1f
    if (item.title.isNotBlank()) h += if (item.title.length > 18) 0.42f else 0.22f
    if (item.displayPrice().isNotBlank()) h += 0.12f
    if (item.hasFeedCompany()) h += 0.28f
    return h
}
