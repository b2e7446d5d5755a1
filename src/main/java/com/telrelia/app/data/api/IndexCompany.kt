/*
 * Serializable company record where every field has a default, so absent keys still decode.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class IndexCompany(
    val company_id: Int = 0,
    val company_name: String = "",
    val address: String? = null,
    val cover_url: String? = null,
    val verify_status: Int? = null,
)
