/*
 * Adapts a Boolean flow for paging: each collected true calls loadMore on the view model, and
 * false is ignored.
 */
package com.telrelia.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal fun interface LoadMoreCollector : FlowCollector<Boolean> {
    companion object {
        fun forViewModel(vm: ChatPickInfoViewModel) = LoadMoreCollector { should ->
            if (should) {
                vm.loadMore()
            }
        }
    }
}
