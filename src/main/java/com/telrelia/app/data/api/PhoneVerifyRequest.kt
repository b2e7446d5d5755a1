/*
 * Request body that pairs a verification code and its type with an optional phone number.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PhoneVerifyRequest(
    val code: String,                    // 验证码
    val type: String,
    val phone: String? = null,
)
