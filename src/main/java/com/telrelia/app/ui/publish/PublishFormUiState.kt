/*
 * Holds the publish form's whole state as one immutable value: load, upload and submit flags, the
 * loaded categories and companies, and the typed field values. Derived properties turn media items
 * into URL lists and pick the company to show.
 */
package com.telrelia.app.ui.publish

import com.telrelia.app.data.api.CategoryNode
import com.telrelia.app.data.api.MyCompanyItem
import com.telrelia.app.ui.location.PickedRegion

/**
 * Every field has a default, so PublishFormUiState() is an empty form with only loadingCategories
 * true; quantity and both prices stay raw typed strings and are not parsed here.
 */
data class PublishFormUiState(
    val loading: Boolean = false,
    val loadingCategories: Boolean = true,
    val submitting: Boolean = false,
    val uploadingImages: Boolean = false,
    val uploadingVideos: Boolean = false,
    val categories: List<CategoryNode> = emptyList(),
    val editInfoId: Int? = null,
    val editUpdatedAt: String = "",
    val loadError: String? = null,
    val title: String = "",
    val desc: String = "",
    val categoryIds: List<Int> = emptyList(),
    val categoryLabel: String = "",
    val quantity: String = "",
    val priceMin: String = "",
    val priceMax: String = "",
    val images: List<PublishImageItem> = emptyList(),
    val videos: List<PublishVideoItem> = emptyList(),
    val regions: List<PickedRegion> = emptyList(),
    val regionsLabel: String = "",
    val companies: List<MyCompanyItem> = emptyList(),
    val companyId: Int = 0,
) {
    /**
     * Keeps only items whose remoteUrl is non-blank, in list order, so an item with an empty or
     * whitespace-only remoteUrl is left out.
     */
    val imageUrls: List<String>
        get() = images.mapNotNull { it.remoteUrl.takeIf { published -> published.isNotBlank() } }
    /**
     * Same filter as imageUrls, applied to videos.
     */
    val videoUrls: List<String>
        get() = videos.mapNotNull { it.remoteUrl.takeIf { published -> published.isNotBlank() } }
    /**
     * True only with two or more companies; with exactly one, selectedCompany still resolves to it
     * through singleOrNull.
     */
    val companySelectable: Boolean
        get() = companies.size > 1

    // Picked company, else the default one, else the only one if there is exactly one.
    val selectedCompany: MyCompanyItem?
        get() = companies.firstOrNull { it.company_id == companyId }
            ?: companies.firstOrNull { it.is_default }
            ?: companies.singleOrNull()
}
