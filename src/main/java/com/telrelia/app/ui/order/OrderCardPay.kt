/*
 * Binds one order key to the pay callback as a no-argument click handler.
 */
package com.telrelia.app.ui.order

internal class OrderCardPay(
    private val onPay: (Long) -> Unit,
    private val orderKey: Long
) : () -> Unit {
    override fun invoke() {
        onPay(orderKey)
    }
}
