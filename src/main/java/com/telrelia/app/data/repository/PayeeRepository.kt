/*
 * Lists and binds the user's payee accounts through the shared API client. Each bind call sends a
 * caller-supplied idempotency key along with its body and returns the unwrapped account.
 * friendlyError turns failures from these calls into display text.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.UserPayeeAlipayBindBody
import com.telrelia.app.data.api.UserPayeeData
import com.telrelia.app.data.api.UserPayeeListData
import com.telrelia.app.data.api.UserPayeeWechatBindBody
import com.telrelia.app.data.api.mapHttpFailureMessage

/**
 * 收款账号（微信、支付宝账号绑定）。
 */
class PayeeRepository(
    private val api: ApiClient = TelreliaApp.instance.apiClient,
) {
    /**
     * Returns only the list field of the unwrapped payload.
     */
    suspend fun list(): List<UserPayeeData> =
        api.unwrap(api.service.payeeList()).list

    /**
     * The key is trimmed before sending, so " k1 " and "k1" reach the server as the same key.
     */
    suspend fun bindWechat(code: String, idempotencyKey: String): UserPayeeData =
        api.unwrap(
            api.service.payeeBindWechat(
                UserPayeeWechatBindBody(code = code),
                idempotencyKey = idempotencyKey.trim(),
            )
        )

    /**
     * Same flow as bindWechat, with logonId in the body instead of code.
     */
    suspend fun bindAlipay(logonId: String, idempotencyKey: String): UserPayeeData =
        api.unwrap(
            api.service.payeeBindAlipay(
                UserPayeeAlipayBindBody(logon_id = logonId),
                idempotencyKey = idempotencyKey.trim(),
            )
        )

    /**
     * Delegates to mapHttpFailureMessage and passes fallback as its default text.
     */
    fun friendlyError(error: Throwable, fallback: String = "操作失败"): String =
        mapHttpFailureMessage(error, fallback)
}
