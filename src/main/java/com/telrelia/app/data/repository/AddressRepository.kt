/*
 * Exposes the user address endpoints of the shared ApiClient as suspend calls. Each call makes one
 * service request and passes the response to unwrap or unwrapSuccess, so callers get the payload
 * directly. Failures can be turned into display text through friendlyError.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.UserAddressData
import com.telrelia.app.data.api.UserAddressWriteBody
import com.telrelia.app.data.api.mapHttpFailureMessage

class AddressRepository(
    private val api: ApiClient = TelreliaApp.instance.apiClient
) {
    /**
     * Only the list field of the unwrapped payload is returned.
     */
    suspend fun list(): List<UserAddressData> =
        api.unwrap(api.service.addressList()).list

    /** 创建地址；[idempotencyKey] 去除首尾空白后随请求发送。 */
    suspend fun create(body: UserAddressWriteBody, idempotencyKey: String): UserAddressData =
        api.unwrap(api.service.addressCreate(body, idempotencyKey.trim()))

    /** 更新地址；[idempotencyKey] 去除首尾空白后随请求发送。 */
    suspend fun update(addressId: Long, body: UserAddressWriteBody, idempotencyKey: String): UserAddressData =
        api.unwrap(api.service.addressUpdate(addressId, body, idempotencyKey.trim()))

    suspend fun delete(addressId: Long) {
        // The delete response gives the caller nothing back, so unwrapSuccess is used instead of
        // unwrap.
        api.unwrapSuccess(api.service.addressDelete(addressId))
    }

    suspend fun setDefault(addressId: Long): UserAddressData =
        api.unwrap(api.service.addressSetDefault(addressId))

    /**
     * Passes the error to mapHttpFailureMessage along with fallback, which defaults to 操作失败.
     */
    fun friendlyError(error: Throwable, fallback: String = "操作失败"): String =
        mapHttpFailureMessage(error, fallback)
}
