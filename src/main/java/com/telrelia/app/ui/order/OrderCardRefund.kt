/*
 * Binds one order key to the refund callback as a no-argument click handler.
 */
package com.telrelia.app.ui.order

internal class OrderCardRefund(
    private val onRefund: (Long) -> Unit,
    private val orderKey: Long
) : () -> Unit {
    override fun invoke() {
        onRefund(orderKey)
    }
}
