/*
 * Holds one decoded company member; absent JSON fields take the defaults, job_title falling back
 * to 1.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CompanyMemberItem(
    val user_id: Int = 0,
    val username: String = "",
    val realname: String = "",
    val job_title: Int = 1,
    val job_title_name: String = "",
)
