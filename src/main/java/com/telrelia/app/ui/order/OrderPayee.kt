/*
 * Tracks whether a payee account has been bound, and detects when a failure means a WeChat or
 * Alipay payee account must be bound first. setPayeeBound sets a saved-state flag, and
 * consumePayeeBound reads and clears it, so each binding is seen only once. isPayeeRequired checks
 * the API error code, then the decoded HTTP error body, then the exception message text.
 */
package com.telrelia.app.ui.order

import androidx.lifecycle.SavedStateHandle

import com.telrelia.app.data.api.ApiEnvelope
import com.telrelia.app.data.api.ApiException
import com.telrelia.app.data.api.UserPayeeData

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import retrofit2.HttpException

const val PayeeBoundResultKey = "payee_bound_ready"

/** 标记收款信息已绑定。 */
fun SavedStateHandle.setPayeeBound() {
    set(PayeeBoundResultKey, true)
}

/** 消费「收款信息已绑定」标记。 */
fun SavedStateHandle.consumePayeeBound(): Boolean {
    // Resetting to false makes the flag one-shot: a second call returns false until setPayeeBound
    // runs again.
    if (get<Boolean>(PayeeBoundResultKey) == true) {
        set(PayeeBoundResultKey, false)
        return true
    }
    return false
}

fun UserPayeeData.isSettleChannel(): Boolean {
    // Trimming and lowercasing make " WeChat " match too.
    val ch = channel.trim().lowercase()
    return ch == "wechat" || ch == "alipay"
}

/**
 * A payee counts if it is bound, or if it has a non-blank masked account even when bound is false.
 */
fun List<UserPayeeData>.hasSettlePayee(): Boolean = any { it.isSettleChannel() && (it.bound || it.account_mask.isNotBlank()) }

/** 判断错误是否表示需要绑定微信/支付宝收款账户（payee_required）。 */
fun Throwable.isPayeeRequired(): Boolean {
    if (this is ApiException && errorCode == "payee_required") return true
    if (this is HttpException) {
        val body = runCatching { response()?.errorBody()?.use { it.string() }.orEmpty() }.getOrNull().orEmpty()
        if (body.isNotBlank()) {
            // A decoding failure gives null, so the checks fall through to the exception's own
            // message.
            val envelope = runCatching {
                payeeErrorJson.decodeFromString(ApiEnvelope.serializer(JsonElement.serializer()), body)
            }.getOrNull()
            val code = runCatching {
                envelope
                    ?.data
                    ?.jsonObject
                    ?.get("error")
                    ?.jsonPrimitive
                    ?.contentOrNull
                    ?.trim()
            }.getOrNull()
            if (code == "payee_required") return true
            val message = envelope?.message.orEmpty()
            if (message.contains("收款账户") || message.contains("绑定微信或支付宝收款")) return true
        }
    }
    val msg = message.orEmpty()
    return msg.contains("收款账户") || msg.contains("绑定微信或支付宝收款")
}

private val payeeErrorJson = Json { ignoreUnknownKeys = true; isLenient = true }
