/*
 * Turns complaint form input into a ComplaintSubmitBody and submits it through the shared
 * ApiClient, returning the unwrapped result. Optional fields are normalized before the body is
 * built.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.ComplaintSubmitBody
import com.telrelia.app.data.api.ComplaintSubmitResult

class ComplaintRepository(
    private val api: ApiClient = TelreliaApp.instance.apiClient
) {
    /**
     * 提交投诉：空白的原因、联系方式及空图片列表按 null 发送，
     * [idempotencyKey] 去除首尾空白后随请求发送。
     */
    suspend fun submit(
        targetType: Int,
        targetId: Long,
        reason: String?,
        content: String,
        contact: String,
        images: List<String>? = null,
        idempotencyKey: String,
    ): ComplaintSubmitResult {
        // For example, a reason of "  " or null becomes category null, while " spam " is kept
        // untrimmed.
        val normalizedCategory = reason?.takeIf { it.isNotBlank() }
        val normalizedContact = contact.takeIf { it.isNotBlank() }
        // A null or empty images list is sent as null.
        val normalizedImages = images?.takeIf { it.isNotEmpty() }
        // The body renames the form fields: targetId becomes target_id, and content is sent even
        // if blank.
        val body = ComplaintSubmitBody(
            target_type = targetType,
            target_id = targetId,
            reason = normalizedCategory,
            content = content,
            contact = normalizedContact,
            images = normalizedImages,
        )
        return api.unwrap(api.service.submitComplaint(body, idempotencyKey.trim()))
    }
}
