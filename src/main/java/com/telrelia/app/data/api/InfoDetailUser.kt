/*
 * Describes a user record decoded from JSON; only user_id is required, and any other field that is
 * absent becomes null.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * When decoding, realname is read from either the "realname" key or the "real_name" key.
 */
@Serializable
data class InfoDetailUser(
    val user_id: Int,
    val username: String? = null,
    @JsonNames("real_name")
    val realname: String? = null,
    val phone: String? = null,
    val avatar: String? = null,
    val verify_status: Int? = null,
    val company_id: Int? = null,
    val job_title: Int? = null
)
