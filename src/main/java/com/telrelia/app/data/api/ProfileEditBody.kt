/*
 * Request body for profile edits; decoding accepts either realname or real_name for the real name.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class ProfileEditBody(
    val username: String? = null,
    @JsonNames("real_name")
    val realname: String? = null,
    val avatar: String? = null
)
