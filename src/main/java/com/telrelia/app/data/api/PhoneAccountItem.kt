/*
 * Holds one decoded account entry; any field missing from the input takes its declared default.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PhoneAccountItem(
    val user_id: Int = 0,
    val username: String = "",
    val realname: String? = null,
    val avatar: String? = null,
    val status: Int = 1
)
