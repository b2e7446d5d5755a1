/*
 * Serializable submission response; complaint_id falls back to 0 when absent.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ComplaintSubmitResult(
    val complaint_id: Long = 0
)
