package com.telrelia.app.ui.message

/** [文案](kind:id) → type + id */
data class MessageContentLink(
    val type: String,
    val id: String,
)
