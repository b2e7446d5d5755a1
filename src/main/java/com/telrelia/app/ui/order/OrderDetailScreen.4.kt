/*
 * Renders the body of an order detail screen inside a pull-to-refresh box, plus small helpers that
 * close a dialog by clearing its visibility flag. The body reads loading and error state, then
 * works out who may edit the address from my_role, delivery_type and the two caller permission
 * flags. It lays any picked address and coordinates over the order's own values before passing
 * them to the address block. Cancel and quick-verify callbacks go on to the main card.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.ui.components.ListErrorStatusText

// Content of the pull-to-refresh box: a spinner while loading, an error text when
// the order is missing, otherwise the scrollable order detail.
@Composable
private fun BoxScope.orderDetailRefreshContent(
    data: TradeOrderData?,
    buyerMayEditAddress: Boolean,
    sellerMayEditAddress: Boolean,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedAddress: MutableState<String>,
    selectedLatitude: MutableState<Double>,
    selectedLongitude: MutableState<Double>,
    onSelectAddress: () -> Unit,
    onCancelOuterOrder: (Int) -> Unit,
    onQuickVerifyOuterOrder: (Int) -> Unit,
) {
    // Loading is checked first, so the spinner shows even when older data is present; a null order
    // shows the error text only after loading ends, with a fixed message when error is null.
    when {
        loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        data == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            ListErrorStatusText(error.value ?: "订单不存在")
        }
        else -> {
            // Only a buyer on delivery_type 0 or a seller on delivery_type 1 can edit, and only
            // when the matching caller flag allows it; either case makes the address block
            // editable.
            val buyerAddressEditable =
                data.my_role == "buyer" && data.delivery_type == 0 && buyerMayEditAddress
            val sellerChooseSelf =
                data.my_role == "seller" && data.delivery_type == 1 && sellerMayEditAddress
            // A blank picked address or non-finite picked coordinates fall back to the order's own values.
            val effectiveAddress = selectedAddress.value.ifBlank { data.address }
            // For example, a picked latitude of NaN yields data.latitude, while 0.0 is finite and
            // is kept.
            val effectiveLatitude = selectedLatitude.value.takeIf { it.isFinite() } ?: data.latitude
            val effectiveLongitude = selectedLongitude.value.takeIf { it.isFinite() } ?: data.longitude
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            ) {
                OrderProgressTimeline(data)
                // The banner is told whether the merged address is still blank, meaning it was
                // neither picked nor set on the order.
                OrderDetailStatusBanner(data, effectiveAddress.isBlank())
                // The prompt text depends on the seller case, while the placeholder text depends
                // on delivery_type alone.
                OrderAddressTopBlock(
                    effectiveAddress,
                    effectiveLatitude,
                    effectiveLongitude,
                    buyerAddressEditable || sellerChooseSelf,
                    if (sellerChooseSelf) "请选择自提地址" else "请选择收货地址",
                    if (data.delivery_type == 1) "待卖家填写" else "待买家填写",
                    onSelectAddress,
                )
                Column(Modifier.padding(12.dp)) {
                    OrderDetailMainCard(
                        data,
                        onCancelOuterOrder,
                        onQuickVerifyOuterOrder,
                    )
                }
            }
        }
    }
}

private fun hideDialog(dialogVisible: MutableState<Boolean>) {
    dialogVisible.value = false
}

/**
 * The flag is cleared before onConfirm runs, so the dialog is already marked hidden while the
 * callback executes.
 */
private fun hideDialogThenInvoke(onConfirm: () -> Unit, dialogVisible: MutableState<Boolean>) {
    dialogVisible.value = false
    onConfirm()
}

/**
 * Same order as above: hide first, then invoke onConfirm.
 */
private fun hideDialogAndInvoke(onConfirm: () -> Unit, dialogVisible: MutableState<Boolean>) {
    dialogVisible.value = false
    onConfirm()
}
