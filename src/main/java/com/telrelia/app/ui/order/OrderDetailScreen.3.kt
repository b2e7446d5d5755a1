/*
 * Drives the order detail screen's actions and its refreshable content. orderDetailConfirm checks
 * the loaded order's role and delivery type, validates the chosen address, and passes a repository
 * call to performOrderAction along with the shared loading, error, reload and dialog states. Its
 * success callback writes the returned address and coordinates back into screen state and may
 * start payment. Small helpers each raise one dialog flag or forward order fields to a callback.
 * OrderDetailContent wraps the detail panel in pull-to-refresh, which reloads the order into the
 * same states.
 */
package com.telrelia.app.ui.order

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.util.OrderPayBillHelper
import kotlinx.coroutines.CoroutineScope

// 确认按钮：按角色和配送方式校验地址后提交订单动作。
private fun orderDetailConfirm(
    detail: TradeOrderData,
    navigateToAddress: (Long) -> Unit,
    navigateToAddressCreate: () -> Unit,
    addressText: MutableState<String>,
    selectedAddressId: MutableState<Long>,
    repository: OrderRepository,
    orderId: Long,
    onPayClick: (String) -> Unit,
    showPayPanel: MutableState<Boolean>,
    latitude: MutableState<Double>,
    longitude: MutableState<Double>,
    scope: CoroutineScope,
    orderDetail: MutableState<TradeOrderData?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    reloadOrder: () -> Unit,
    actionLoading: MutableState<Boolean>,
    reloadRequest: MutableState<Int>,
    loadToken: MutableState<Int>,
    showDialog65: MutableState<Boolean>,
    showDialog68: MutableState<Boolean>,
    showDialog71: MutableState<Boolean>,
    showDialog74: MutableState<Boolean>
) {
    // Only a buyer with delivery_type 0 gets the delivery address checks; a seller with
    // delivery_type 0 matches neither flag and falls through to the last branch.
    val delivery = detail.my_role == "buyer" && detail.delivery_type == 0
    val pickup = detail.my_role == "seller" && detail.delivery_type == 1
    // An address typed or picked into addressText wins; when it is empty or only whitespace, the
    // address stored on the order is used instead.
    val address = addressText.value.ifBlank { detail.address }
    // Buyers get an empty success message; any other role, including an unknown one, gets the
    // confirmation text.
    val successMessage = if (detail.my_role == "buyer") "" else "已确认"

    if (delivery) {
        when {
            // A blank address stops here with a toast, and no request is sent.
            address.isBlank() -> AppToast.show("请先选择收货地址")
            // When the address lacks a real name, no request is sent. The user is sent to edit the
            // selected saved address if its id is positive, and otherwise to create a new one.
            orderAddressNameMissing(address) -> {
                AppToast.show("请修改地址信息，填写真实姓名")
                if (selectedAddressId.value > 0) navigateToAddress(selectedAddressId.value)
                else navigateToAddressCreate()
            }
            else -> performOrderAction(
                scope = scope,
                orderDetail = orderDetail,
                loading = loading,
                error = error,
                repository = repository,
                reloadOrder = reloadOrder,
                actionLoading = actionLoading,
                reloadRequest = reloadRequest,
                orderId = orderId,
                loadToken = loadToken,
                showPayPanel = showPayPanel,
                addressText = addressText,
                latitude = latitude,
                longitude = longitude,
                showDialog65 = showDialog65,
                showDialog68 = showDialog68,
                showDialog71 = showDialog71,
                showDialog74 = showDialog74,
                action = {
                    repository.confirmAddress(
                        id = orderId,
                        address = address,
                        addressId = selectedAddressId.value
                    )
                },
                successMessage = successMessage
            ) { updated ->
                showPayPanel.value = false
                // Copies the server's address back, so a later confirm starts from what the order
                // now holds rather than the local edit.
                addressText.value = updated.address
                // A missing coordinate is stored as NaN because the state holds a non-null Double,
                // so readers must test isNaN rather than null.
                latitude.value = updated.latitude ?: Double.NaN
                longitude.value = updated.longitude ?: Double.NaN
                // Payment starts right after confirmation only when the updated order says it can
                // be paid. It uses the key of that updated order, not the older detail.
                if (updated.can_pay) onPayClick(orderKey(updated))
            }
        }
    } else if (pickup) {
        // Same checks and the same confirmAddress call as the delivery branch, but with the
        // pickup-address toast text.
        when {
            address.isBlank() -> AppToast.show("请先选择自提地址")
            orderAddressNameMissing(address) -> {
                AppToast.show("请修改地址信息，填写真实姓名")
                if (selectedAddressId.value > 0) navigateToAddress(selectedAddressId.value)
                else navigateToAddressCreate()
            }
            else -> performOrderAction(
                scope = scope,
                orderDetail = orderDetail,
                loading = loading,
                error = error,
                repository = repository,
                reloadOrder = reloadOrder,
                actionLoading = actionLoading,
                reloadRequest = reloadRequest,
                orderId = orderId,
                loadToken = loadToken,
                showPayPanel = showPayPanel,
                addressText = addressText,
                latitude = latitude,
                longitude = longitude,
                showDialog65 = showDialog65,
                showDialog68 = showDialog68,
                showDialog71 = showDialog71,
                showDialog74 = showDialog74,
                action = {
                    repository.confirmAddress(
                        id = orderId,
                        address = address,
                        addressId = selectedAddressId.value
                    )
                },
                successMessage = successMessage
            ) { updated ->
                showPayPanel.value = false
                // As in the delivery branch, the returned address and coordinates replace the
                // local state, with NaN for absent coordinates.
                addressText.value = updated.address
                latitude.value = updated.latitude ?: Double.NaN
                longitude.value = updated.longitude ?: Double.NaN
                if (updated.can_pay) onPayClick(orderKey(updated))
            }
        }
    } else {
        // Every other role and delivery-type combination skips the address checks and calls
        // confirmPickup, even with a blank address. On success only the payment step can run;
        // address, coordinates and the pay panel flag are left untouched.
        performOrderAction(
            scope = scope,
            orderDetail = orderDetail,
            loading = loading,
            error = error,
            repository = repository,
            reloadOrder = reloadOrder,
            actionLoading = actionLoading,
            reloadRequest = reloadRequest,
            orderId = orderId,
            loadToken = loadToken,
            showPayPanel = showPayPanel,
            addressText = addressText,
            latitude = latitude,
            longitude = longitude,
            showDialog65 = showDialog65,
            showDialog68 = showDialog68,
            showDialog71 = showDialog71,
            showDialog74 = showDialog74,
            action = { repository.confirmPickup(orderId, address, selectedAddressId.value) },
            successMessage = successMessage
        ) { updated -> if (updated.can_pay) onPayClick(orderKey(updated)) }
    }
}

/**
 * Pays with the key of the order as currently shown, without reloading it first.
 */
private fun payOrder(onPayClick: (String) -> Unit, detail: TradeOrderData) {
    onPayClick(orderKey(detail))
}

/**
 * Each openDialog helper only sets its flag to true; nothing here sets it back to false.
 */
private fun openDialog74(showDialog74: MutableState<Boolean>) {
    showDialog74.value = true
}

private fun openDialog77(showDialog77: MutableState<Boolean>) {
    showDialog77.value = true
}

private fun openDialog80(showDialog80: MutableState<Boolean>) {
    showDialog80.value = true
}

/**
 * A null refund_updated_at is passed as an empty string, while a null refund_id is passed through
 * unchanged.
 */
private fun openRefund(onRefundClick: (Long?, String) -> Unit, detail: TradeOrderData) {
    onRefundClick(detail.refund_id, detail.refund_updated_at ?: "")
}

private fun openDialog86(showDialog86: MutableState<Boolean>) {
    showDialog86.value = true
}

/**
 * Hands the whole order to the callback unchanged.
 */
private fun forwardOrder(onClick: (TradeOrderData) -> Unit, detail: TradeOrderData) {
    onClick(detail)
}

private fun openDialog83(showDialog83: MutableState<Boolean>) {
    showDialog83.value = true
}

/**
 * Passes only refund_id, which may be null.
 */
private fun openRefundById(onClick: (Long?) -> Unit, detail: TradeOrderData) {
    onClick(detail.refund_id)
}

private fun manageRefund(
    detail: TradeOrderData,
    scope: CoroutineScope,
    repository: OrderRepository,
    onRefundHandled: (Long, Boolean) -> Unit,
    actionLoading: MutableState<Boolean>,
    reloadRequest: MutableState<Int>
) {
    // handleManageRefund takes the same values in a different order, with detail last.
    handleManageRefund(scope, repository, onRefundHandled, actionLoading, reloadRequest, detail)
}

// 打开支付账单，失败时提示返回的信息。
private fun openPayBill(context: Context, detail: TradeOrderData) {
    // The last argument is true only for a positive paid_amount; zero or negative amounts pass
    // false.
    val message = OrderPayBillHelper.open(
        context,
        detail.pay_channel,
        detail.pay_trade_no,
        detail.paid_amount > 0.0
    )
    // A null result means nothing is shown; any non-null message is shown as a toast.
    if (message != null) {
        AppToast.show(message)
    }
}

private fun openDialog71(showDialog71: MutableState<Boolean>) {
    showDialog71.value = true
}

private fun openDialog68(showDialog68: MutableState<Boolean>) {
    showDialog68.value = true
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OrderDetailContent(
    scope: CoroutineScope,
    repository: OrderRepository,
    orderId: Long,
    addressText: MutableState<String>,
    selectedAddressId: MutableState<Long>,
    latitude: MutableState<Double>,
    longitude: MutableState<Double>,
    pullRefreshState: PullToRefreshState,
    refreshing: MutableState<Boolean>,
    orderDetail: MutableState<TradeOrderData?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    detail: TradeOrderData?,
    showFosterData: Boolean,
    showPickupData: Boolean,
    navigateBack: () -> Unit,
    navigateToAddress: (Long) -> Unit,
    onPayClick: (String) -> Unit,
    contentPadding: PaddingValues
) {
    // refreshing drives both the box and its indicator, so the spinner stays visible for as long
    // as that state is true.
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = remember(scope, repository, orderId, addressText, selectedAddressId, latitude, longitude) {
            {
                // remember keeps one refresh lambda as long as scope, repository, orderId and the
                // address and coordinate state objects stay the same, so recomposition does not
                // create a new callback. Each pull passes the shared states to reloadOrder with
                // the final flag set to true.
                reloadOrder(
                    scope,
                    refreshing,
                    orderDetail,
                    loading,
                    repository,
                    orderId,
                    error,
                    addressText,
                    selectedAddressId,
                    latitude,
                    longitude,
                    true
                )
            }
        },
        modifier = Modifier.fillMaxSize().padding(contentPadding),
        state = pullRefreshState,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = pullRefreshState,
                isRefreshing = refreshing.value,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = Color.White,
                color = MaterialTheme.colorScheme.primary
            )
        }
    ) {
        // The panel receives the possibly null detail together with the loading and error states,
        // and the same onPayClick used by the confirm flow.
        orderDetailPanel(
            detail,
            showFosterData,
            showPickupData,
            loading,
            error,
            navigateBack,
            selectedAddressId,
            latitude,
            longitude,
            navigateToAddress,
            onPayClick
        )
    }
}
