/*
 * Keeps one conversation's chat view in step with the repository's realtime flows. Five coroutines
 * in viewModelScope each collect one flow and ignore events for other conversations: new messages
 * are appended and marked read, edits replace messages, and peer read events are applied. Every
 * realtime-ready signal re-watches the conversation and marks it read, but only reconnects add a
 * catch-up sync. While realtime is down and the screen is active, a loop retries it.
 */
package com.telrelia.app.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.repository.ChatRepository
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ChatViewModel(
    private val conversationId: Long,
    private val repo: ChatRepository,
) : ViewModel() {
    /**
     * Gates the retry loop below; it is checked both before and after each delay, so the loop ends
     * within one wait once this turns false.
     */
    private val screenActive = AtomicBoolean(false)
    private val initialRealtimeReady = AtomicBoolean(false)

    init {
        viewModelScope.launch {
            repo.incomingMessages.collect { item ->
                if (item.conversation_id != conversationId) return@collect
                appendMessage(item)
                repo.markRead(conversationId)
            }
        }
        viewModelScope.launch {
            repo.updatedMessages.collect { item ->
                if (item.conversation_id != conversationId) return@collect
                replaceMessage(item)
            }
        }
        viewModelScope.launch {
            repo.readEvents.collect { event ->
                if (event.conversation_id != conversationId) return@collect
                applyPeerRead(event.last_read_message_id)
            }
        }
        viewModelScope.launch {
            repo.realtimeReady.collect {
                repo.watchConversation(conversationId)
                repo.markRead(conversationId)
                // The first ready signal needs no catch-up sync; later ones are reconnects.
                if (initialRealtimeReady.compareAndSet(false, true)) return@collect
                syncLatestFromServer()
            }
        }
        viewModelScope.launch {
            // While realtime is down and the screen is visible, retry it and sync every 5 seconds.
            repo.realtimeConnected.collectLatest { active ->
                if (!screenActive.get()) return@collectLatest
                // collectLatest cancels a running loop when a new connection state arrives, so a
                // true value stops the retries.
                if (active) return@collectLatest
                while (true) {
                    if (!screenActive.get()) return@collectLatest
                    delay(5_000)
                    if (!screenActive.get()) return@collectLatest
                    // runCatching keeps a failed reconnect from ending the loop, and the sync
                    // still runs.
                    runCatching { repo.ensureRealtime() }
                    syncLatestFromServer()
                }
            }
        }
    }

}
