/*
 * Serializable body holding one logon_id string, written under that exact snake_case key.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UserPayeeAlipayBindBody(
    val logon_id: String,
)
