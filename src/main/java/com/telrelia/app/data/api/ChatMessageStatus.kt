/*
 * Integer codes for a chat message's status: normal or recalled.
 */
package com.telrelia.app.data.api

/** 消息状态。 */
object ChatMessageStatus {
    const val NORMAL = 0
    const val RECALLED = 1
}
