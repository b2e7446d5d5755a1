/*
 * Renders the top and bottom bars of an order detail screen that is shown in refund mode. The top
 * bar shows a back button, a progress timeline once order data exists, and a menu button that
 * opens a panel through state owned by the caller. The bottom bar passes refund-mode actions to
 * OrderDetailBottomBar. Most of these actions resolve an order number from the route parameters,
 * the order state and the loaded data, then forward it to a navigation callback, and they do
 * nothing when no number resolves. Sheet, dialog and loading flags are all MutableState values
 * held by the caller and only written here.
 */
package com.telrelia.app.ui.order

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.util.OrderPayBillHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Top bar of the refund screen; data is null until the order has loaded.
 */
@Composable
private fun RefundTopBar(
    onBack: () -> Unit,
    data: TradeOrderData?,
    panelOpen: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding()
            .padding(end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.Default.ChevronLeft, contentDescription = null)
        }
        // The timeline is drawn only when order data is present.
        if (data != null) {
            OrderProgressTimeline(
                data,
                true,
                true,
                Modifier.weight(1f),
            )
        } else {
            // While data is null, this weighted spacer takes the timeline's place so the menu
            // button stays at the far end of the row.
            Spacer(modifier = Modifier.weight(1f))
        }
        // Only opens the panel; closing it is left to whoever else holds panelOpen.
        IconButton(onClick = { setPanelOpen(panelOpen, true) }) {
            Icon(Icons.Default.Menu, contentDescription = null)
        }
    }
}

/**
 * Bottom action bar for the refund screen; the showClaimActions, showQuoteActions and
 * showBroadcastActions flags below turn off those action groups.
 */
@Composable
private fun RefundBottomBar(
    data: TradeOrderData?,
    orderNoState: MutableState<TradeOrderData>,
    orderNoParam: Long,
    refundIdParam: Long,
    scope: CoroutineScope,
    repository: OrderRepository,
    onRefundSubmitted: (Long) -> Unit,
    onRefundOpen: (Long) -> Unit,
    onRefundConfirmed: (Long, Long?) -> Unit,
    onRefundDetail: (Long, Long?, String?) -> Unit,
    onHotelOpen: (TradeOrderData) -> Unit,
    onRefundSubmit: (Long, Long?) -> Unit,
    context: Context,
    actionLoading: MutableState<Boolean>,
    showPushSheet: MutableState<Boolean>,
    refundSubmitShow: MutableState<Boolean>,
    refundSubmitAgree: MutableState<Boolean>,
) {
    // Nothing is drawn while data is missing or when showOrderDetailBottomBar rejects the order.
    if (data == null || !showOrderDetailBottomBar(data)) return
    // Read once per composition to drive the bar's loading display; the submit handler checks the
    // flag again at the moment of the tap.
    val loading = isBusy(actionLoading)
    OrderDetailBottomBar(
        data = data,
        loading = loading,
        onSubmitRefund = {
            if (!isBusy(actionLoading)) {
                // The route parameters, the state and the loaded data are all passed in, so the
                // order number does not depend on a single source.
                val orderNo = resolveOrderNo(orderNoParam, refundIdParam, orderNoState, data)
                if (orderNo != null) {
                    // The flag is set before the coroutine is launched, and the same state is
                    // passed to submitRefund, so the submit path both sets and receives the
                    // loading flag.
                    setBusy(actionLoading, true)
                    scope.launch {
                        // Runs on the caller's scope, so the work follows that scope's lifetime
                        // rather than this composition's.
                        submitRefund(repository, orderNo, onRefundSubmitted, actionLoading)
                    }
                }
            }
        },
        onCreateRefundOrder = {
            resolveOrderNo(orderNoParam, refundIdParam, orderNoState, data)?.let(onRefundOpen)
        },
        onViewRefundSubmitted = { refunded ->
            val orderNo = resolveOrderNo(orderNoParam, refundIdParam, orderNoState, data)
            if (orderNo != null) {
                // Non-positive ids fall back to the order's own refund id
                val rid = if (refunded <= 0L) null else refunded
                // For example, refunded = 0 gives rid = null and passes data.refund_id, while
                // refunded = 42 passes 42.
                onRefundConfirmed(orderNo, rid ?: data.refund_id)
            }
        },
        onOpenSupplierCommunication = { setSheetOpen(showPushSheet, true) },
        onViewRefundInfo = {
            resolveOrderNo(orderNoParam, refundIdParam, orderNoState, data)?.let { orderNo ->
                onRefundDetail(orderNo, data.refund_id, data.refund_updated_at ?: "")
            }
        },
        onContactAfterSale = { setSubmitOpen(refundSubmitShow, true) },
        onOpenContract = { onHotelOpen(data) },
        onOpenSupplierCommunicationDetail = { onHotelOpen(data) },
        onOpenFinishedCustomers = { setDialogOpen(refundSubmitAgree, true) },
        onRefundSubmit = {
            resolveOrderNo(orderNoParam, refundIdParam, orderNoState, data)?.let { orderNo ->
                onRefundSubmit(orderNo, data.refund_id)
            }
        },
        onOpenPayBill = {
            val error = OrderPayBillHelper.open(
                context,
                data.pay_channel,
                data.pay_trade_no,
                data.paid_amount > 0.0,
            )
            if (error != null) AppToast.show(error)
        },
        showClaimActions = false,
        refundMode = true,
        showQuoteActions = false,
        showBroadcastActions = false,
    )
}
