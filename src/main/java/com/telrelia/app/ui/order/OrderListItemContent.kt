/*
 * Renders one order row of a lazy list. It casts the item at the given index to an order, decides
 * whether an action is in progress for it, and passes OrderListRow callbacks bound to that order.
 * Click handlers are wrapped in remember, so a row reuses the same handler objects across
 * recompositions until their keys change. The shared MutableState holders and contactingKey come
 * from the caller and are handed to these handlers.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundListItem
import kotlinx.coroutines.CoroutineScope

class OrderListItemContent(
  private val items: List<Any?>,
  private val vm: OrderListViewModel,
  private val onOpenOrder: (Long) -> Unit,
  private val onOpenCompany: (Int) -> Unit,
  private val onOpenUserProfile: (Int) -> Unit,
  private val onPay: (Long) -> Unit,
  private val onRefund: (Long) -> Unit,
  private val coroutineScope: CoroutineScope,
  private val onOpenRefundDetail: (Long, Long) -> Unit,
  private val contactingKey: MutableLongState,
  private val pendingShip: MutableState<TradeOrderData?>,
  private val pendingReceipt: MutableState<TradeOrderData?>,
  private val pendingClose: MutableState<TradeOrderData?>,
  private val moreOrder: MutableState<TradeOrderData?>,
  private val refundPickOrder: MutableState<TradeOrderData?>,
  private val refundPickList: MutableState<List<TradeRefundListItem>>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // Every item reached here must be a TradeOrderData, or the cast throws; index must also lie
    // within items.
    val order = items[index] as TradeOrderData
    val oid = orderKey(order)
    // Zero in either key means nothing is running, so an order whose key is 0 is never shown as
    // acting; for example, actingKey 0, contactingKey 42 and oid 42 gives true.
    val acting =
      (vm.actingKey != 0L && vm.actingKey == oid) ||
      (contactingKey.longValue != 0L && contactingKey.longValue == oid)
    // Each remembered handler is rebuilt only when one of its keys changes; handlers keyed on
    // order alone get a new instance when a different order object lands at this position.
    OrderListRow(
      data = order,
      actionsDisabled = acting,
      onClick = remember(onOpenOrder, oid) { OrderCardOpenOrder(onOpenOrder, oid) },
      onCompanyClick = onOpenCompany,
      onPublisherClick = onOpenUserProfile,
      onPay = remember(onPay, oid) { OrderCardPay(onPay, oid) },
      onRequestRefund = remember(onRefund, oid) { OrderCardRefund(onRefund, oid) },
      onConfirm = remember(onOpenOrder, oid) { OrderCardOpenDetail(onOpenOrder, oid) },
      onShip = remember(order) { OrderCardPendingShip(order, pendingShip) },
      onConfirmReceipt = remember(order) { OrderCardPendingReceipt(order, pendingReceipt) },
      onClose = remember(order) { OrderCardPendingClose(order, pendingClose) },
      onMore = remember(order) { OrderCardMoreOrder(order, moreOrder) },
      onHandleRefund = remember(coroutineScope, vm, onOpenRefundDetail, order) {
        // Unlike the other handlers, this one also receives the coroutine scope, the view model,
        // the detail callback and both refund pick state holders, and it is rebuilt if any of its
        // keys changes.
        OrderCardHandleRefund(
          order,
          coroutineScope,
          vm,
          onOpenRefundDetail,
          refundPickOrder,
          refundPickList,
        )
      },
    )
    // Adds an 8 dp gap below every row.
    Spacer(Modifier.height(8.dp))
  }
}
