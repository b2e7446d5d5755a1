/*
 * Serializable result naming the conversation opened for a listing or an order; it decodes to an
 * empty conversation when the key is missing.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatWantResult(val conversation: ChatConversationItem = ChatConversationItem())
