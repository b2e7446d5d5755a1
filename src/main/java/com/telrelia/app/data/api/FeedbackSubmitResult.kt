/*
 * Holds the feedback id returned by a submission; a missing id decodes as zero.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackSubmitResult(
    val feedback_id: Long = 0
)
