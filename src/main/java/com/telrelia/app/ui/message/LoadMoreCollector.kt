/*
 * Collects a Boolean flow and calls the load-more callback on each true value.
 */
package com.telrelia.app.ui.message

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import kotlin.reflect.KFunction0

private class LoadMoreCollector(private val onLoadMore: State<KFunction0<Unit>>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            // Reads the State on every emission, so the latest callback runs.
            onLoadMore.value.invoke()
        }
    }
}

/*
 * Flow collector that asks the view model for the next chat page whenever true is emitted and
 * ignores false.
 */
private class ChatLoadMoreCollector(
    private val vm: MessageHubViewModel,
    ) : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            if (value) vm.loadMore()
        }
    }
