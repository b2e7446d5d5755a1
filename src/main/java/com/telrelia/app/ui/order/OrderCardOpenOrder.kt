/*
 * Binds one order key to the open callback as a no-argument click handler.
 */
package com.telrelia.app.ui.order

internal class OrderCardOpenOrder(
    private val onOpenOrder: (Long) -> Unit,
    private val orderKey: Long
) : () -> Unit {
    override fun invoke() {
        onOpenOrder(orderKey)
    }
}
