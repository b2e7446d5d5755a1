/*
 * Immutable snapshot of the user page: the profile, paged feed items with their cursor, the active
 * tab and separate flags for initial load, paging, phone fetch and favoriting.
 */
package com.telrelia.app.ui.company

import com.telrelia.app.data.api.IndexInformationItem
import com.telrelia.app.data.api.UserProfileData

/**
 * Defaults describe the page before its first load, with loading on, hasMore true and no items.
 */
data class UserUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val profile: UserProfileData? = null,
    val items: List<IndexInformationItem> = emptyList(),
    val sinceId: String = "",
    val hasMore: Boolean = true,
    val loadingMore: Boolean = false,
    val activeTab: UserInfoTab = UserInfoTab.All,
    val phoneLoading: Boolean = false,
    val favorited: Boolean = false,
    val favoriteLoading: Boolean = false,
)
