/*
 * Holds a decoded company snapshot; only company_id lacks a default, so input missing it fails to
 * decode.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CompanySnapshotData(
    val company_id: Int,
    val company_name: String = "",
    val cover_url: String? = null,
    val is_favor: Int = 0,
    val items: List<CompanySnapshotItem> = emptyList(),
)
