/*
 * Holds the history chart state for one price futures id. It loads one month on creation and
 * reloads when a different month span is chosen, publishing loading, data and error through one
 * state flow.
 */
package com.telrelia.app.ui.quote

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.QuoteHistoryData
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.QuoteRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Quote 历史走势。创建时先加载近 1 个月的 [QuoteHistoryData]，切换时段时按月数重新加载。
 */
class QuoteHistoryViewModel(
    private val priceFuturesId: Int,
    private val repo: QuoteRepository = QuoteRepository(),
) : ViewModel() {

    private val _state = MutableStateFlow(QuoteHistoryUiState())
    val state: StateFlow<QuoteHistoryUiState> = _state.asStateFlow()

    private var loadJob: Job? = null

    init {
        loadHistory(1)
    }

    /** 时段切换（按月数）。已是当前选项时不重复请求。 */
    fun selectMonths(months: Int) {
        // activeMonths is set before the request finishes, so repeating the current choice returns
        // early even while it is still loading.
        if (months == _state.value.activeMonths) return
        loadHistory(months)
    }

    private fun loadHistory(months: Int) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The error is cleared and the span is marked first, but data is kept, so the previous
            // series stays until a success replaces it.
            _state.update { it.copy(loading = true, error = null, activeMonths = months) }
            // 失败时转换为可展示的错误文案，兜底为「加载失败」。
            runCatching { repo.loadHistory(priceFuturesId, months) }
                .onSuccess { data -> _state.update { it.copy(loading = false, detail = data) } }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    _state.update { it.copy(loading = false, error = e.mapHttpFailureMessage("加载失败")) }
                }
        }
    }
}
