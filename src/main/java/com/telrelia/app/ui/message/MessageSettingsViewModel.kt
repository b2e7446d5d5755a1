/*
 * Loads the push settings from the repository when created and exposes them through a read-only
 * state flow. Edits are applied to the state at once and then confirmed or reverted when the
 * repository call finishes. Load and save failures both show a toast with a mapped error message.
 */
package com.telrelia.app.ui.message

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.MessagePushSettings
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.MessageRepository
import com.telrelia.app.ui.components.AppToast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MessageSettingsViewModel(
    private val repo: MessageRepository = MessageRepository(),
) : ViewModel() {
    private val _ui = MutableStateFlow(MessageSettingsUiState())
    val ui: StateFlow<MessageSettingsUiState> = _ui.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // Marks loading again so that later manual refreshes also show progress, not just the
            // first load.
            _ui.update { it.copy(loading = true) }
            runCatching { repo.getPushSettings() }
                .onSuccess { s -> _ui.update { it.copy(loading = false, settings = s) } }
                .onFailure { e ->
                    _ui.update { it.copy(loading = false) }
                    // On failure the settings already shown stay in place, because only the
                    // loading flag is cleared.
                    AppToast.show(e.mapHttpFailureMessage("加载失败"))
                }
        }
    }

    // Applies the change right away and rolls back to the previous settings if saving fails.
    fun update(transform: (MessagePushSettings) -> MessagePushSettings) {
        // Captured before the coroutine starts, so a rollback restores exactly what was on screen
        // when the edit began.
        val before = _ui.value.settings
        val next = transform(before)
        _ui.update { it.copy(saving = true, settings = next) }
        viewModelScope.launch {
            // On success, the settings the server returns replace the local edit, so any value the
            // server changed is what gets shown.
            runCatching { repo.updatePushSettings(next) }
                .onSuccess { saved -> _ui.update { it.copy(saving = false, settings = saved) } }
                .onFailure { e ->
                    _ui.update { it.copy(saving = false, settings = before) }
                    AppToast.show(e.mapHttpFailureMessage("保存失败"))
                }
        }
    }
}
