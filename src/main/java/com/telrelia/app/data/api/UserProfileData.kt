/*
 * Holds a user profile decoded from JSON by kotlinx.serialization; any absent key takes its
 * declared default.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The realname value is read from either "realname" or "real_name", and job_title defaults to 1
 * while the other integers default to 0.
 */
@Serializable
data class UserProfileData(
    val user_id: Int = 0,
    val username: String = "",
    @JsonNames("real_name")
    val realname: String? = null,
    val phone: String? = null,
    val avatar: String? = null,
    val verify_status: Int = 0,
    val company_id: Int = 0,
    val job_title: Int = 1
)
