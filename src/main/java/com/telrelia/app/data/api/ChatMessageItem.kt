/*
 * Holds one chat message decoded by kotlinx.serialization; every field has a default, so absent
 * JSON keys yield zero, empty, false or null instead of failing.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessageItem(
    val message_id: Long = 0,
    val conversation_id: Long = 0,
    val sender_id: Int = 0,
    val msg_type: Int = 0,
    val content: String = "",
    val client_msg_id: String? = null,
    val status: Int = 0,
    val is_read: Boolean = false,
    val can_reedit: Boolean = false,
    val created_at: String? = null,
    val info_card: ChatInfoCard? = null,
    val order_card: ChatOrderCard? = null,
    val company_invite_card: CompanyInviteCardData? = null,
) {
    /**
     * Only status 1 counts as recalled; the default 0 does not.
     */
    val isRecalled: Boolean get() = status == 1
}
