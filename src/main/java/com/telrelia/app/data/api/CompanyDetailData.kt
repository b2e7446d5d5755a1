package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * Decoding requires only company; any other missing key takes its default, such as empty lists or
 * a null can_invite.
 */
@Serializable
data class CompanyDetailData(
    val company: CompanyData,
    val is_favor: Int = 0,
    val can_invite: Boolean? = null,
    val items: List<IndexInformationItem> = emptyList(),
    val members: List<CompanyMemberItem> = emptyList(),
    val since_id: String = ""
)
