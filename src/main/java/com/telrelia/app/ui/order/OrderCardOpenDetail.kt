/*
 * Passes the captured key to onOpenOrder, the same callback the open-order handler uses.
 */
package com.telrelia.app.ui.order

internal class OrderCardOpenDetail(
    private val onOpenOrder: (Long) -> Unit,
    private val orderKey: Long
) : () -> Unit {
    override fun invoke() {
        onOpenOrder(orderKey)
    }
}
