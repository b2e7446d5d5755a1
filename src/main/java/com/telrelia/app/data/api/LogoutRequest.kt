/*
 * Logout body; refresh_token is optional and defaults to null.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LogoutRequest(val refresh_token: String? = null)
