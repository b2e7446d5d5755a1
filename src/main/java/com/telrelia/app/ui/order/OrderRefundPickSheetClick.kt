/*
 * Click handler for one refund entry: calling it passes that entry's refund_id to onOpenRefund.
 */
package com.telrelia.app.ui.order

import com.telrelia.app.data.api.TradeRefundListItem

private class OrderRefundPickSheetClick(
  private val onOpenRefund: (Long) -> Unit,
  private val refund: TradeRefundListItem,
) : Function0<Unit> {
  override fun invoke() {
    onOpenRefund(refund.refund_id)
  }
}
