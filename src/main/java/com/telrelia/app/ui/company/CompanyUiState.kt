package com.telrelia.app.ui.company

import com.telrelia.app.data.api.CompanyData
import com.telrelia.app.data.api.CompanyMemberItem
import com.telrelia.app.data.api.IndexInformationItem

/**
 * 公司信息页完整 UI 状态。
 */
data class CompanyUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val company: CompanyData? = null,
    val favorited: Boolean = false,
    val items: List<IndexInformationItem> = emptyList(),
    val sinceId: String = "",
    val hasMore: Boolean = true,
    val loadingMore: Boolean = false,
    val activeTab: CompanyInfoTab = CompanyInfoTab.All,
    val favoriteLoading: Boolean = false,
    /** 正在请求 call-phone。 */
    val phoneLoading: Boolean = false,
    /** 公司团队成员列表。 */
    val members: List<CompanyMemberItem> = emptyList(),
    /** 登录用户 ID。 */
    val myUserId: Int = 0,
    /** 当前账号在该公司是否可邀请；`null` 表示未知。 */
    val canInvite: Boolean? = null,
)
