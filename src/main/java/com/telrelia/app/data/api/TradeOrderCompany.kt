/*
 * Serializable company entry for trade orders; every field has a default, so JSON missing any key
 * still decodes.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TradeOrderCompany(
    val company_id: Int = 0,
    val company_name: String = "",
    val cover_url: String? = null,
    val completed_order_count: Int = 0,
    val available: Boolean = true,
)
