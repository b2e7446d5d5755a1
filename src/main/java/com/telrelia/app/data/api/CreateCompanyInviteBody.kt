/*
 * Serializable request body pairing a user id with an integer job title.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateCompanyInviteBody(val user_id: Int, val job_title: Int)
