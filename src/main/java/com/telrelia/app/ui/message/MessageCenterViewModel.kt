/*
 * Keeps the message list and its loading state for the UI, paging it from MessageRepository.
 * Construction runs refresh, which resets paging and replaces the list. loadMore continues from
 * the since id stored in the UI state and appends only ids not yet present. Read marks are applied
 * locally first, then sent to the repository.
 */
package com.telrelia.app.ui.message

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.MessageItem
import com.telrelia.app.data.api.MessageListData
import com.telrelia.app.data.repository.MessageRepository
import com.telrelia.app.ui.components.AppToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class MessageCenterViewModel(
    private val repo: MessageRepository = MessageRepository()
) : ViewModel() {

    private val _messages = MutableStateFlow<List<MessageItem>>(emptyList())
    val messages: StateFlow<List<MessageItem>> = _messages.asStateFlow()

    private val _ui = MutableStateFlow(MessageCenterUiState())
    val ui: StateFlow<MessageCenterUiState> = _ui.asStateFlow()

    /** 防止同一 since_id 重复触发加载；完成后须清除 */
    @Volatile
    private var loadMoreSinceIdInFlight: String? = null

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            fetchPage(reset = true)
        }
    }

    fun loadMore() {
        val u = _ui.value
        // Skips while any load is running or when the last page reported no further data.
        if (!u.hasMore || u.loadingMore || u.loading) return
        val since = u.sinceId.trim()
        // A blank id or "-1" means there is no next page, matching how fetchPage derives hasMore.
        if (since.isBlank() || since == "-1") return
        if (loadMoreSinceIdInFlight == since) return
        loadMoreSinceIdInFlight = since
        _ui.update { it.copy(loadingMore = true, error = null) }
        viewModelScope.launch {
            try {
                fetchPage(reset = false, sinceOverride = since)
            } finally {
                // Clears the guard only if it still belongs to this request, because a refresh in
                // between resets it to null.
                if (loadMoreSinceIdInFlight == since) {
                    loadMoreSinceIdInFlight = null
                }
            }
        }
    }

    fun openMessage(item: MessageItem) {
        if (item.read) return
        viewModelScope.launch {
            markLocalRead(listOf(item.id))
            repo.markRead(listOf(item.id))
        }
    }

    fun markAllRead() {
        viewModelScope.launch {
            val ids = _messages.value.map { it.id }
            markLocalRead(ids)
            // runCatching discards a server failure, so the local read marks stay in place either
            // way.
            runCatching { repo.markAllRead(false) }
        }
    }

    private fun markLocalRead(ids: List<String>) {
        if (ids.isEmpty()) return
        val set = ids.toSet()
        _messages.update { list ->
            list.map { m ->
                if (m.id in set) m.copy(read = true) else m
            }
        }
    }

    private suspend fun fetchPage(reset: Boolean, sinceOverride: String? = null) {
        if (reset) {
            loadMoreSinceIdInFlight = null
            _ui.update { it.copy(loading = true, loadingMore = false, error = null, sinceId = "", hasMore = true) }
        }
        // A reset always starts with no since id. Otherwise a non-blank override wins, and a blank
        // override falls back to the stored since id unless that is blank or "-1".
        val sinceId = if (reset) null else sinceOverride?.takeIf { it.isNotBlank() } ?: _ui.value.sinceId.takeIf {
            it.isNotBlank() && it != "-1"
        }
        runCatching {
            withContext(Dispatchers.IO) {
                repo.fetchList(sinceId, reset)
            }
        }.onSuccess { data: MessageListData ->
            if (reset) {
                // A refresh replaces the whole list, keeping the first item for each duplicated
                // id.
                _messages.value = data.list.distinctBy { it.id }
            } else if (data.list.isNotEmpty()) {
                _messages.update { current ->
                    if (current.isEmpty()) data.list.distinctBy { it.id }
                    else {
                        // Appends only unseen ids. For example, current ids a and b plus a page
                        // with b and c gives a, b, c.
                        val ids = current.map { it.id }.toHashSet()
                        val toAdd = data.list.filter { it.id !in ids }
                        if (toAdd.isNotEmpty()) current + toAdd else current
                    }
                }
            }
            val newSince = data.since_id.orEmpty().trim()
            // For example, a since_id of "-1" or null sets hasMore to false, which stops loadMore.
            val another = newSince.isNotBlank() && newSince != "-1"
            _ui.update {
                it.copy(
                    loading = false,
                    loadingMore = false,
                    error = null,
                    sinceId = newSince,
                    hasMore = another
                )
            }
        }.onFailure { e ->
            val msg = repo.friendlySyncError(e)
            _ui.update { it.copy(loading = false, loadingMore = false, error = msg) }
            // Only refresh failures raise a toast; loadMore failures are only stored in the error
            // field.
            if (reset) AppToast.show(msg)
        }
    }
}
