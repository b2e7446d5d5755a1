/*
 * Serializable unread chat count, defaulting to zero when the field is absent.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatUnreadData(val count: Int = 0)
