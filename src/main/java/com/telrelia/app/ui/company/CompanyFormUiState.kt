/*
 * Holds, as one immutable value, everything a company form screen shows and edits: progress flags,
 * the selected job title and company type codes with their labels, location and coordinates,
 * cover, images and videos, description, and the chosen purchase and supply ids.
 */
package com.telrelia.app.ui.company

import com.telrelia.app.data.api.CategoryNode
import com.telrelia.app.data.api.ProfileOption
import com.telrelia.app.ui.publish.PublishImageItem
import com.telrelia.app.ui.publish.PublishVideoItem

/**
 * Each field has a default, so a fresh instance starts loading with codes at 1 and nothing else
 * chosen; all fields are val, so updates go through copy(), and equality compares every field.
 */
data class CompanyFormUiState(
    val loading: Boolean = true,
    val saving: Boolean = false,
    val showVerifyConfirm: Boolean = false,
    val verifyStatusFailed: Boolean = false,
    val jobTitle: Int = 1, val jobTitleLabel: String = "",
    val companyName: String = "",
    val companyType: Int = 1, val companyTypeLabel: String = "",
    val province: String = "", val city: String = "", val cityCode: Long? = null,
    val district: String = "", val address: String = "",
    val latitude: Double? = null, val longitude: Double? = null,
    val profileIfMatch: String = "",
    val jobTitleOptions: List<ProfileOption> = emptyList(),
    val companyTypeOptions: List<ProfileOption> = emptyList(),
    val coverUrl: String = "",
    val images: List<PublishImageItem> = emptyList(),
    val videos: List<PublishVideoItem> = emptyList(),
    val desc: String = "", val dailyAmount: String = "",
    val purchaseIds: List<Int> = emptyList(), val supplyIds: List<Int> = emptyList(),
    val categoryNames: Map<Int, String> = emptyMap(),
    val categories: List<CategoryNode> = emptyList(),
    val categoriesLoading: Boolean = false,
    val uploadingCover: Boolean = false, val uploadingImages: Boolean = false,
    val uploadingVideo: Boolean = false,
    /** 封面/相册/视频是否有变更 */
    val mediaDirty: Boolean = false
)
