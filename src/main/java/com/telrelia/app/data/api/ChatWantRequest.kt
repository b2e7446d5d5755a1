/*
 * Serializable body for starting a chat about one listing: the info id whose owner is contacted.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatWantRequest(val info_id: Int)
