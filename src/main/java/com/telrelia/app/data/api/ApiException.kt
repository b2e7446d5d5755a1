/*
 * Exception carrying API error detail: code defaulting to -1, optional error code, phone accounts
 * and raw JSON.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.json.JsonObject

class ApiException(
    message: String,
    val code: Int = -1,
    val errorCode: String? = null,
    val phoneAccounts: PhoneAccountsData? = null,
    val data: JsonObject? = null,
) : Exception(message)
