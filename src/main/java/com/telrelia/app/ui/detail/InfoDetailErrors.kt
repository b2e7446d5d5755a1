/*
 * Turns any detail-load failure into one user-facing string. ApiException and parsed HTTP envelope
 * messages go through mapBusinessMessage, a bare HTTP 404 becomes INFO_UNAVAILABLE_MESSAGE, and
 * other HTTP failures use mapHttpFailureMessage.
 */
package com.telrelia.app.ui.detail

import com.telrelia.app.data.api.ApiException
import com.telrelia.app.data.api.isRawHttpStatusMessage
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.api.parseHttpEnvelopeMessage
import retrofit2.HttpException

const val INFO_UNAVAILABLE_MESSAGE = "信息审核中或未找到"

fun mapInfoDetailLoadMessage(error: Throwable): String = when (error) {
    is ApiException -> mapBusinessMessage(error.message, error.code)
    is HttpException -> {
        // An envelope message takes precedence, and the status code decides only when none is
        // parsed.
        parseHttpEnvelopeMessage(error)?.let { mapBusinessMessage(it, error.code()) }
            ?: when (error.code()) {
                404 -> INFO_UNAVAILABLE_MESSAGE
                else -> mapHttpFailureMessage(error, "加载失败")
            }
    }
    else -> mapBusinessMessage(error.message, null)
}

private fun mapBusinessMessage(message: String?, httpCode: Int?): String {
    val text = message?.trim().orEmpty()
    return when {
        // Checked first, so text that already names review or not-found is kept verbatim even on a
        // 404.
        text.contains("审核") || text.contains("未找到") -> text
        httpCode == 404 || isHttpNotFoundText(text) -> INFO_UNAVAILABLE_MESSAGE
        // Text that isRawHttpStatusMessage accepts falls through to the generic failure text.
        text.isNotBlank() && !isRawHttpStatusMessage(text) -> text
        else -> "加载失败"
    }
}

private fun isHttpNotFoundText(text: String?): Boolean {
    val lower = text?.trim().orEmpty().lowercase()
    if (lower.isBlank()) return false
    return lower.contains("http 404") ||
        lower.contains("404 not found") ||
        lower == "not found" ||
        (lower.contains("404") && !lower.contains("审核"))
}
