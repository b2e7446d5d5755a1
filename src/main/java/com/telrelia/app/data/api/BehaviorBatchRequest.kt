/*
 * Serializable wrapper that groups several behavior events into one batch body.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BehaviorBatchRequest(
    val events: List<BehaviorEventRequest>,
)
