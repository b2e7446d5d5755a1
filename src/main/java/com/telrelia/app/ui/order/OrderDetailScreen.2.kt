/*
 * Builds the order-detail page's top bar and bottom action bar from caller-owned state. The top
 * bar takes its title from the order status, and its overflow icon only switches on a shared menu
 * flag. The bottom bar appears only for a loaded order. Its buttons either set one of the
 * passed-in MutableState flags to open a dialog or sheet, or pass the order to a callback. The
 * flags live with the caller, so writes here recompose whichever screen reads them.
 */
package com.telrelia.app.ui.order

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.MineSubPageTopBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun OrderDetailScreenLambda158(
    data: TradeOrderData?,
    scope: CoroutineScope,
    repository: OrderRepository,
    onConversationOpened: (Long) -> Unit,
    onPayAction: () -> Unit,
    showCancelDialog: MutableState<Boolean>,
    showRefundDialog: MutableState<Boolean>,
    onCancelOrder: (TradeOrderData) -> Unit,
    onCancelConfirm: () -> Unit,
    payAmount: Long,
    remindDialogVisible: MutableState<Boolean>,
    contactSheetVisible: MutableState<Boolean>,
    invoiceDialogVisible: MutableState<Boolean>,
    onInvoiceClick: () -> Unit,
    onShipAction: (TradeOrderData) -> Unit,
    onReceiptAction: (TradeOrderData) -> Unit,
    onReviewAction: (TradeOrderData, Any?) -> Unit,
    onCopyAction: (TradeOrderData) -> Unit,
    onDeleteAction: (TradeOrderData) -> Unit,
    onConfirmPayAction: (TradeOrderData, Any?) -> Unit,
    context: Context,
    hideBottomBar: MutableState<Boolean>,
    openingChat: MutableState<Boolean>,
    showPayDialog: MutableState<Boolean>,
    showPayResult: MutableState<Boolean>,
    showQrDialog: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    showEditDialog: MutableState<Boolean>,
    showAddressDialog: MutableState<Boolean>,
    showLogisticsDialog: MutableState<Boolean>,
    showEvaluateDialog: MutableState<Boolean>,
    showAfterSaleDialog: MutableState<Boolean>,
    showRefundSheet: MutableState<Boolean>,
    showCouponDialog: MutableState<Boolean>,
    showCustomerDialog: MutableState<Boolean>,
    showTransferDialog: MutableState<Boolean>,
    payInProgress: MutableState<Boolean>,
    payError: MutableState<Boolean>,
    showDetailDialog: MutableState<Boolean>,
    showTipDialog: MutableState<Boolean>
) {
    // All three checks must pass. For example, a loaded order with hideBottomBar set renders
    // nothing. Reading hideBottomBar.value during composition subscribes to it, so setting the
    // flag later removes the bar on the next recomposition.
    if (data != null &&
        !hideBottomBar.value &&
        showOrderDetailBottomBar(data)
    ) {
        // The leading arguments are positional and most are () -> Unit, so they must stay in the
        // bar's parameter order. A swap still compiles but wires buttons to the wrong handlers.
        OrderDetailBottomBar(
            data,
            openingChat.value,
            { OrderDetailScreenLambda158Lambda125Lambda124(data, scope, openingChat, repository, onConversationOpened) },
            onPayAction,
            {
                // This handler is given hideBottomBar and openingChat along with the dialog flags,
                // so it can change state that this composable and the chat guard read.
                OrderDetailScreenLambda158Lambda131Lambda130(
                    data, onCancelOrder, onCancelConfirm, showCancelDialog, showRefundDialog, repository,
                    payAmount, onShipAction, remindDialogVisible, contactSheetVisible, invoiceDialogVisible,
                    scope, openingChat, showPayDialog, showPayResult, onInvoiceClick, showQrDialog,
                    hideBottomBar, showDeleteDialog, showEditDialog, showAddressDialog, showLogisticsDialog,
                    showEvaluateDialog
                )
            },
            { OrderDetailScreenLambda158Lambda133Lambda132(onShipAction, data) },
            { OrderDetailScreenLambda158Lambda135Lambda134(showAfterSaleDialog) },
            { OrderDetailScreenLambda158Lambda137Lambda136(showRefundSheet) },
            onReceiptAction,
            { OrderDetailScreenLambda158Lambda139Lambda138(showCouponDialog) },
            { OrderDetailScreenLambda158Lambda141Lambda140(onReviewAction, data) },
            { OrderDetailScreenLambda158Lambda143Lambda142(showCustomerDialog) },
            { OrderDetailScreenLambda158Lambda145Lambda144(onCopyAction, data) },
            onTransferAction = { OrderDetailScreenLambda158Lambda147Lambda146(showTransferDialog) },
            onDeleteAction = { OrderDetailScreenLambda158Lambda149Lambda148(onDeleteAction, data) },
            onConfirmPayAction = {
                OrderDetailScreenLambda158Lambda151Lambda150(
                    data, scope, repository, onConfirmPayAction, payInProgress, payError
                )
            },
            onContactCustomerService = { OrderDetailScreenLambda158Lambda153Lambda152(context, data) },
            onDetailAction = { OrderDetailScreenLambda158Lambda155Lambda154(showDetailDialog) },
            onClickTip = { OrderDetailScreenLambda158Lambda157Lambda156(showTipDialog) },
            compact = false
        )
    }
}
