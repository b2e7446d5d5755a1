/*
 * Flow collector that asks the view model for the next chat page whenever true is emitted and
 * ignores false.
 */
package com.telrelia.app.ui.message

import kotlinx.coroutines.flow.FlowCollector

private class LoadMoreCollector(
    private val vm: MessageHubViewModel,
    ) : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            if (value) vm.loadMoreChats()
        }
    }
