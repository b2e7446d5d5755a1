package com.telrelia.app.util

/**
 * [PositiveNumeric.validate] 返回值：`{ ok, num, message, reason }`。
 */
data class PositiveNumericResult(
    val ok: Boolean,
    val num: Double? = null,
    val message: String? = null,
    val reason: NumericRejectReason? = null,
)
