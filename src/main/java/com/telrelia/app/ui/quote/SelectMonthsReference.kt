/*
 * Lets callers hand a view model's month selection around as a plain one-argument (Int) function.
 */
package com.telrelia.app.ui.quote

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to QuoteHistoryViewModel.selectMonths.
internal class SelectMonthsReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    QuoteHistoryViewModel::class.java,
    "selectMonths",
    "selectMonths(I)V",
    0
), (Int) -> Any? {
    /**
     * The receiver is cast on every call, so it must be a QuoteHistoryViewModel.
     */
    override fun invoke(p1: Int) {
        (receiver as QuoteHistoryViewModel).selectMonths(p1)
    }
}
