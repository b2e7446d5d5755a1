/*
 * Serializable request body with three optional integer fields, each defaulting to null when not
 * given.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BrowseHistoryBody(
    val browse_type: Int? = null,
    val item_id: Int? = null,
    val info_id: Int? = null,
)
