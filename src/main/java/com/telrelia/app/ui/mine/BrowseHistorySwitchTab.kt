/*
 * Wraps a BrowseHistoryViewModel as a one-argument function, so calling it with a tab index
 * forwards that index to switchTab on the wrapped view model.
 */
package com.telrelia.app.ui.mine

import kotlin.jvm.internal.FunctionReferenceImpl

internal class BrowseHistorySwitchTab(obj: Any) :
    FunctionReferenceImpl(1, obj, BrowseHistoryViewModel::class.java, "switchTab", "switchTab(I)V", 0),
    (Int) -> Unit {
    override fun invoke(idx: Int) {
        (this.receiver as BrowseHistoryViewModel).switchTab(idx)
    }
}
