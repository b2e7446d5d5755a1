/*
 * Serializable request body for editing an owned company: the company payload, an optional job
 * title and the updated_at value the editor last saw.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMyCompanyBody(
    val company: ProfileCompanyPayload,
    val job_title: Int? = null,
    val expected_updated_at: String? = null,
)
