/*
 * The pick-a-listing hand-back: when a listing is picked for a chat, the navigation host puts a
 * ChatSendInfoCardRequest into the chat entry's savedStateHandle under
 * CHAT_SEND_INFO_CARD_REQUEST_KEY. A saved-state value must fit in a Bundle, so the request is
 * Serializable; version tells two picks of the same listing apart.
 */
package com.telrelia.app.ui.page.chat

import java.io.Serializable

const val CHAT_SEND_INFO_CARD_REQUEST_KEY = "chat_send_info_card_request"

data class ChatSendInfoCardRequest(
    val infoId: Int,
    val infoType: Int,
    val version: Long,
) : Serializable
