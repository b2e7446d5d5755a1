/*
 * Serializable request body wrapping a company payload, with an optional integer job title.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateMyCompanyBody(
    val company: ProfileCompanyPayload,
    val job_title: Int? = null,
)
