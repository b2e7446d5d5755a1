/*
 * Serializable protocol entry with two nullable id fields plus title and name, each null when
 * absent.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginProtocol(
    val protocol_id: Int? = null,
    val protocolId: Int? = null,
    val title: String? = null,
    val name: String? = null,
)
