/*
 * Renders the order-creation page's top bar and its bottom submit bar, on a light grey page
 * background. The submit bar appears only once the prepared order data exists and the page has
 * finished loading. On tap it checks, in a fixed order, the counterparty, price, quantity, quality
 * text and, when this side's delivery mode needs one, the address and its name. The first failing
 * check shows a toast, calls locateOrderField with that field's target and stops. When every check
 * passes, it marks the shared submitting state and launches submitOrder on the caller's coroutine
 * scope with the parsed numbers.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.TradeOrderPeer
import com.telrelia.app.data.api.TradeOrderPrepareData
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.data.repository.PayeeRepository
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.components.MineSubPageTopBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Background fill for the submit bar; it is applied before the inset padding, so it also covers
 * the keyboard and navigation-bar area beneath the button.
 */
private val PageBg = Color(0xFFF5F6F8)

/**
 * Thin wrapper that fixes the page title and forwards the back callback unchanged.
 */
@Composable
private fun GenerateOrderTopBar(onBack: () -> Unit) {
    MineSubPageTopBar(
        title = "生成订单",
        onBack = onBack,
    )
}

/** Bottom submit bar: validates the form field by field and then submits the order. */
@Composable
private fun GenerateOrderSubmitBar(
    host: FormImeScrollHost,
    preparedState: MutableState<TradeOrderPrepareData?>,
    pageLoadingState: MutableState<Boolean>,
    peer: TradeOrderPeer?,
    scope: CoroutineScope,
    scrollState: ScrollState,
    peerRequester: BringIntoViewRequester,
    priceRequester: BringIntoViewRequester,
    keyboardController: SoftwareKeyboardController?,
    quantityRequester: BringIntoViewRequester,
    qualityRequester: BringIntoViewRequester,
    addressRequester: BringIntoViewRequester,
    onNoAddress: () -> Unit,
    priceInput: MutableState<String>,
    quantityInput: MutableState<String>,
    qualityInput: MutableState<String>,
    deliveryState: MutableIntState,
    addressInput: MutableState<String>,
    addressIdState: MutableState<Long>,
    onAddressPicked: (Long) -> Unit,
    payeeRepository: PayeeRepository,
    onSubmitSuccess: () -> Unit,
    orderRepository: OrderRepository,
    orderType: Int,
    orderId: Long,
    stepState: MutableIntState,
    onSubmitError: (Int, String) -> Unit,
    submittingState: MutableState<Boolean>,
    locatingState: MutableState<Boolean>,
    priceState: MutableState<Boolean>,
    priceFocus: FocusRequester,
    quantityState: MutableState<Boolean>,
    quantityFocus: FocusRequester,
    qualityState: MutableState<Boolean>,
    qualityFocus: FocusRequester,
    stepStateTwo: MutableState<Int>,
) {
    // Without prepared order data nothing is rendered, so every later use of data, such as
    // owner_is_seller, can rely on a non-null value.
    val data = orderPrepareData(preparedState) ?: return
    // Nothing is rendered while the page is still loading, so the button cannot be tapped before
    // the form is ready.
    if (isPageLoading(pageLoadingState)) return

    // The window inset padding is the union of the IME and navigation-bar insets, so the bar rides
    // above the keyboard when it is open and above the navigation bar otherwise. Its coordinates
    // are reported to host on every global layout pass; remember(host) keeps the same callback
    // instance across recompositions.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PageBg)
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars))
            .onGloballyPositioned(remember(host) { { coords: LayoutCoordinates -> host.setSubmitBarCoords(coords) } })
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Read during composition from submittingState, so a change to that state recomposes the
        // button and toggles both its enabled flag and its content.
        val canSubmit = !isSubmitting(submittingState)
        // The click handler is a chain of early returns. Only the first failing check produces a
        // toast and a locate call, so the user is always sent to the topmost invalid field.
        Button(
            onClick = {
                if (peer == null || peer.user_id <= 0) {
                    // The missing party is the opposite role: when the owner is the seller, the
                    // prompt asks for a buyer, and otherwise for a seller.
                    val roleText = if (data.owner_is_seller) "买家" else "卖家"
                    // A null peer or a user_id of 0 or below both count as no counterparty chosen.
                    AppToast.show("请选择$roleText")
                    // Every locate call passes the same requesters, focus requesters and flags and
                    // differs only in target. locatingState is passed as the pageLoadingState
                    // argument here.
                    locateOrderField(
                        scope = scope,
                        scrollState = scrollState,
                        peerRequester = peerRequester,
                        host = host,
                        priceRequester = priceRequester,
                        keyboardController = keyboardController,
                        quantityRequester = quantityRequester,
                        qualityRequester = qualityRequester,
                        addressRequester = addressRequester,
                        onNoAddress = onNoAddress,
                        pageLoadingState = locatingState,
                        priceState = priceState,
                        priceFocus = priceFocus,
                        quantityState = quantityState,
                        quantityFocus = quantityFocus,
                        qualityState = qualityState,
                        qualityFocus = qualityFocus,
                        target = OrderFieldTarget.PEER,
                    )
                    // Leaves only the click lambda, so no later check runs and nothing is
                    // submitted.
                    return@Button
                }
                val price = priceText(priceInput).toDoubleOrNull()
                if (price == null || price <= 0) {
                    // Both unparseable and non-positive input fail here; for example "abc" parses
                    // to null and "0" parses to 0.0, and each shows this toast.
                    AppToast.show("请输入有效价格")
                    // Sends the user to the price field, the second field in the check order.
                    locateOrderField(
                        scope = scope,
                        scrollState = scrollState,
                        peerRequester = peerRequester,
                        host = host,
                        priceRequester = priceRequester,
                        keyboardController = keyboardController,
                        quantityRequester = quantityRequester,
                        qualityRequester = qualityRequester,
                        addressRequester = addressRequester,
                        onNoAddress = onNoAddress,
                        pageLoadingState = locatingState,
                        priceState = priceState,
                        priceFocus = priceFocus,
                        quantityState = quantityState,
                        quantityFocus = quantityFocus,
                        qualityState = qualityState,
                        qualityFocus = qualityFocus,
                        target = OrderFieldTarget.PRICE,
                    )
                    // Stops here, so a bad quantity is not reported until the price is valid.
                    return@Button
                }
                val qty = quantityText(quantityInput).toDoubleOrNull()
                if (qty == null || qty <= 0) {
                    // Same rule as price: the quantity must parse as a Double greater than zero,
                    // so "0.5" passes and "-1" or "" fail.
                    AppToast.show("请输入有效数量")
                    // Locates the quantity field.
                    locateOrderField(
                        scope = scope,
                        scrollState = scrollState,
                        peerRequester = peerRequester,
                        host = host,
                        priceRequester = priceRequester,
                        keyboardController = keyboardController,
                        quantityRequester = quantityRequester,
                        qualityRequester = qualityRequester,
                        addressRequester = addressRequester,
                        onNoAddress = onNoAddress,
                        pageLoadingState = locatingState,
                        priceState = priceState,
                        priceFocus = priceFocus,
                        quantityState = quantityState,
                        quantityFocus = quantityFocus,
                        qualityState = qualityState,
                        qualityFocus = qualityFocus,
                        target = OrderFieldTarget.QUANTITY,
                    )
                    // Stops before the quality check.
                    return@Button
                }
                if (qualityText(qualityInput).trim().isEmpty()) {
                    // Whitespace-only quality text counts as empty because it is trimmed first.
                    AppToast.show("请填写产品质量")
                    // Locates the quality field.
                    locateOrderField(
                        scope = scope,
                        scrollState = scrollState,
                        peerRequester = peerRequester,
                        host = host,
                        priceRequester = priceRequester,
                        keyboardController = keyboardController,
                        quantityRequester = quantityRequester,
                        qualityRequester = qualityRequester,
                        addressRequester = addressRequester,
                        onNoAddress = onNoAddress,
                        pageLoadingState = locatingState,
                        priceState = priceState,
                        priceFocus = priceFocus,
                        quantityState = quantityState,
                        quantityFocus = quantityFocus,
                        qualityState = qualityState,
                        qualityFocus = qualityFocus,
                        target = OrderFieldTarget.QUALITY,
                    )
                    // Stops before the address checks.
                    return@Button
                }
                // Whether this side of the order has to supply an address for the chosen delivery mode
                val needShipAddr = if (data.owner_is_seller) {
                    // A seller-owned order needs an address only in delivery mode 1.
                    deliveryMode(deliveryState) == 1
                } else {
                    // A buyer-owned order needs an address only in delivery mode 0; any other mode
                    // value means no address for either side.
                    deliveryMode(deliveryState) == 0
                }
                if (needShipAddr && addressText(addressInput).trim().isEmpty()) {
                    // The hint depends on the mode alone: mode 1 asks for a pickup address and
                    // every other mode asks for a receiving address.
                    val addrHint = if (deliveryMode(deliveryState) == 1) "请选择自提地址" else "请选择收货地址"
                    // Reached only when an address is required and the trimmed address text is
                    // empty.
                    AppToast.show(addrHint)
                    // Locates the address field.
                    locateOrderField(
                        scope = scope,
                        scrollState = scrollState,
                        peerRequester = peerRequester,
                        host = host,
                        priceRequester = priceRequester,
                        keyboardController = keyboardController,
                        quantityRequester = quantityRequester,
                        qualityRequester = qualityRequester,
                        addressRequester = addressRequester,
                        onNoAddress = onNoAddress,
                        pageLoadingState = locatingState,
                        priceState = priceState,
                        priceFocus = priceFocus,
                        quantityState = quantityState,
                        quantityFocus = quantityFocus,
                        qualityState = qualityState,
                        qualityFocus = qualityFocus,
                        target = OrderFieldTarget.ADDRESS,
                    )
                    // Stops before the name check, so an empty address never reaches
                    // orderAddressNameMissing.
                    return@Button
                }
                if (needShipAddr && orderAddressNameMissing(addressText(addressInput))) {
                    // Runs only when an address is required and non-empty, and asks the user to
                    // edit the address so it carries a real name.
                    AppToast.show("请修改地址信息，填写真实姓名")
                    // Unlike the earlier failures, this branch both locates the field and then
                    // also calls one of the address callbacks below.
                    locateOrderField(
                        scope = scope,
                        scrollState = scrollState,
                        peerRequester = peerRequester,
                        host = host,
                        priceRequester = priceRequester,
                        keyboardController = keyboardController,
                        quantityRequester = quantityRequester,
                        qualityRequester = qualityRequester,
                        addressRequester = addressRequester,
                        onNoAddress = onNoAddress,
                        pageLoadingState = locatingState,
                        priceState = priceState,
                        priceFocus = priceFocus,
                        quantityState = quantityState,
                        quantityFocus = quantityFocus,
                        qualityState = qualityState,
                        qualityFocus = qualityFocus,
                        target = OrderFieldTarget.ADDRESS,
                    )
                    // A positive stored id hands that id to onAddressPicked; an id of 0 or below
                    // falls back to onNoAddress.
                    if (addressId(addressIdState) > 0) {
                        // Passes the currently stored address id.
                        onAddressPicked(addressId(addressIdState))
                    } else {
                        // Same callback that locateOrderField also receives.
                        onNoAddress()
                    }
                    // Ends the click without submitting.
                    return@Button
                }
                if (isSubmitting(submittingState)) return@Button
                setSubmitting(submittingState, true)
                scope.launch {
                    // Runs on the caller's scope after submittingState has been set to true. It is
                    // reached only after the guard that returns when a submit is already running,
                    // so a second tap before recomposition does not launch a duplicate. price and
                    // qty are the parsed, positive values from the checks above, and needShipAddr
                    // is passed through as computed.
                    submitOrder(
                        prepared = data,
                        onSubmitSuccess = onSubmitSuccess,
                        orderRepository = orderRepository,
                        submittingState = submittingState,
                        payeeRepository = payeeRepository,
                        orderType = orderType,
                        orderId = orderId,
                        peer = peer,
                        price = price,
                        quantity = qty,
                        stepState = stepState,
                        stepStateTwo = stepStateTwo,
                        qualityInput = qualityInput,
                        deliveryState = deliveryState,
                        addressInput = addressInput,
                        needShipAddr = needShipAddr,
                        addressIdState = addressIdState,
                        onSubmitError = onSubmitError,
                    )
                }
            },
            enabled = canSubmit,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(999.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = OrderGreen,
                contentColor = Color.White,
            ),
        ) {
            // While a submit is in flight, a small white spinner replaces the label.
            if (isSubmitting(submittingState)) {
                // Sized to 20.dp so it fits inside the 48.dp-high button.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                // Uses the same role rule as the peer toast, so the label names the party the
                // order is sent to.
                val roleText = if (data.owner_is_seller) "买家" else "卖家"
                // The price is shown only if the trimmed text parses to a value above zero. For
                // example "12.50" keeps "12.50", while "0" or "abc" become null and the label
                // drops the amount.
                val price = priceText(priceInput).trim().takeIf { (it.toDoubleOrNull() ?: 0.0) > 0 }
                // For example, with a seller owner and price "12.50" the label ends with the buyer
                // role followed by "¥12.50"; with no valid price it ends at the role text.
                Text(
                    if (price != null) "确认并发送给$roleText ¥$price" else "确认并发送给$roleText",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
