package com.telrelia.app.ui.chat

/**
 * 待发送的媒体
 */
data class ChatPendingUpload(val id: String, val localUri: String, val isVideo: Boolean)
