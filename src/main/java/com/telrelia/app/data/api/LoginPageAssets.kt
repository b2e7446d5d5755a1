/*
 * Serializable login-screen image and protocol list, each null when absent from the input.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginPageAssets(
    val login_image: String? = null,
    val protocols: List<LoginProtocol>? = null,
)
