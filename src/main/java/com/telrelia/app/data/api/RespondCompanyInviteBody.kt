/*
 * Serializable body carrying one flag: whether the company invite is accepted.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RespondCompanyInviteBody(
    val accept: Boolean,
)
