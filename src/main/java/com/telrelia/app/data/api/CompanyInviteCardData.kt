package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * 邀请卡片数据
 */
@Serializable
data class CompanyInviteCardData(
    val invite_id: Long = 0,
    val company_id: Int = 0,
    val company_name: String = "",
    val cover_url: String? = null,
    val job_title: Int = 1,
    val job_title_name: String = "",
    val inviter_user_id: Int = 0,
    val inviter_name: String = "",
    val inviter_realname: String = "",
    val invitee_user_id: Int = 0,
    val status: Int = 0,
    val status_text: String = "",
)
