package com.telrelia.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 用户提交 push_token 的请求体
 */
@Serializable
data class PushTokenBody(
    @SerialName("push_token") val pushToken: String,
    val platform: String = "android",
)
