package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/** 资讯列表型 data 的解析结构。 */
@Serializable
data class SearchListData(
    val items: List<IndexInformationItem> = emptyList(),
    val since_id: String = ""
)
