/*
 * Wraps the feedback endpoints of the shared ApiClient. Each method builds one service call and
 * hands the response to api.unwrap, which yields the typed result. No state is kept between calls.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.FeedbackItem
import com.telrelia.app.data.api.FeedbackPageData
import com.telrelia.app.data.api.FeedbackSubmitBody
import com.telrelia.app.data.api.FeedbackSubmitResult

class FeedbackRepository(private val api: ApiClient = TelreliaApp.instance.apiClient) {

    /**
     * A blank contact and an empty image list are sent as null rather than as empty values, so
     * contact "  " becomes null. The idempotency key is trimmed, so " k1 " and "k1" send the same
     * key, while content goes through unchanged.
     */
    suspend fun submit(
        content: String,
        contact: String? = null,
        images: List<String>? = null,
        idempotencyKey: String
    ): FeedbackSubmitResult =
        api.unwrap(
            api.service.submitFeedback(
                body = FeedbackSubmitBody(
                    content = content,
                    contact = contact?.takeIf { it.isNotBlank() },
                    images = images?.takeIf { it.isNotEmpty() }
                ),
                idempotencyKey = idempotencyKey.trim()
            )
        )

    /**
     * pageSize defaults to 20, and page is passed on without any range check.
     */
    suspend fun list(page: Int, pageSize: Int = 20): FeedbackPageData =
        api.unwrap(api.service.feedbackList(page = page, pageSize = pageSize))

    suspend fun detail(id: Long): FeedbackItem =
        api.unwrap(api.service.feedbackDetail(id))
}
