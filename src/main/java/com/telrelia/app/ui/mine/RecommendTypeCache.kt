package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.IndexInformationItem

/** 推荐信息流按类型的分页缓存 */
internal data class RecommendTypeCache(
    val items: List<IndexInformationItem> = emptyList(),
    val sinceId: String = "",
    val hasMore: Boolean = true,
    val error: String? = null,
)
