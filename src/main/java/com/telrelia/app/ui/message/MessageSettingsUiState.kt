/*
 * Screen state for push settings; it starts in the loading state, not saving, with default
 * settings.
 */
package com.telrelia.app.ui.message

import com.telrelia.app.data.api.MessagePushSettings

data class MessageSettingsUiState(
    val loading: Boolean = true,
    val saving: Boolean = false,
    val settings: MessagePushSettings = MessagePushSettings(),
)
