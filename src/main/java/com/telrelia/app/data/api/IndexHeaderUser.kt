/*
 * Serializable user record; user_id has no default, so decoding requires it.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class IndexHeaderUser(
    val user_id: Int,
    val avatar: String? = null,
    val username: String? = null,
    val company_id: Int? = null,
)
