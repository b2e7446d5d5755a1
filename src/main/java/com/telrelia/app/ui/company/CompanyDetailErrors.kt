/*
 * Turns a failure from loading company details into a message for the user. ApiException messages
 * and parsed HTTP error envelopes go through mapBusinessMessage. It keeps texts containing 未启用 or
 * 审核, and turns blank, raw-status or not-found texts into COMPANY_UNAVAILABLE_MESSAGE. HTTP errors
 * with no envelope get that message on 404 and a shared generic mapping otherwise.
 */
package com.telrelia.app.ui.company

import com.telrelia.app.data.api.ApiException
import com.telrelia.app.data.api.isRawHttpStatusMessage
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.api.parseHttpEnvelopeMessage
import retrofit2.HttpException

const val COMPANY_UNAVAILABLE_MESSAGE = "企业未启用或在审核中"

fun mapCompanyDetailLoadMessage(error: Throwable): String {
    return when (error) {
        is ApiException -> mapBusinessMessage(error.message, error.code)
        is HttpException ->
            parseHttpEnvelopeMessage(error)?.let { mapBusinessMessage(it, error.code()) }
                ?: when (error.code()) {
                    404 -> COMPANY_UNAVAILABLE_MESSAGE
                    else -> mapHttpFailureMessage(error, "加载失败")
                }
        else -> mapBusinessMessage(error.message, null)
    }
}

private fun mapBusinessMessage(message: String?, httpCode: Int?): String {
    val text = message?.trim().orEmpty()
    // This check runs first, so such a text is kept even when the code is 404. A text like "HTTP
    // 404" fails it and becomes the unavailable message.
    if (text.contains("未启用") || text.contains("审核")) return text
    val unavailable =
        (httpCode == 404) || isHttpNotFoundText(text) || text.isBlank() || isRawHttpStatusMessage(text)
    if (unavailable) return COMPANY_UNAVAILABLE_MESSAGE
    return text
}

private fun isHttpNotFoundText(text: String?): Boolean {
    val lower = text?.trim()?.lowercase().orEmpty()
    if (lower.isBlank()) return false
    return lower.contains("http 404") ||
        lower.contains("404 not found") ||
        lower == "not found" ||
        (lower.contains("404") && !lower.contains("未启用"))
}
