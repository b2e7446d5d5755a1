/*
 * Wraps a BrowseHistoryViewModel as a one-argument function, so calling it with a tab index
 * forwards that index to switchTab on the wrapped view model.
 */
package com.telrelia.app.ui.mine

internal class BrowseHistorySwitchTab(private val receiver: Any) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        (this.receiver as BrowseHistoryViewModel).switchTab(idx)
    }
}
