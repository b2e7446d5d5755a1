/*
 * Holds WeChat app payment parameters decoded by kotlinx.serialization; defaults let JSON with
 * missing keys still decode.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "package" maps to package_value, since package is a Kotlin keyword.
 */
@Serializable
data class WechatAppPayParams(
    val app_id: String = "",
    val partner_id: String = "",
    val prepay_id: String = "",
    @SerialName("package")
    val package_value: String = "Sign=WXPay",
    val nonce_str: String = "",
    val timestamp: String = "",
    val sign: String = ""
)
