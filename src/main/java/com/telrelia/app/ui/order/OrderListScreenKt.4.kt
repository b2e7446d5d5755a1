/*
 * Private helpers that each write one value into a Compose state holder: an int, a long, a string,
 * a nullable order or a list of refund items. Each helper does a single assignment with no checks,
 * so the caller decides every value that gets stored.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundListItem

// State setters for the remembered state held by OrderListScreen.

private fun setIntState(state: MutableIntState, value: Int) {
    // intValue stores the primitive int without boxing it.
    state.intValue = value
}

private fun setStringState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLongState(state: MutableLongState, value: Long) {
    // longValue stores the primitive long without boxing it.
    state.longValue = value
}

private fun setSelectedOrder(state: MutableState<TradeOrderData?>, value: TradeOrderData?) {
    // A null value is stored as given, which clears the held order.
    state.value = value
}

private fun setPendingOrder(state: MutableState<TradeOrderData?>, value: TradeOrderData?) {
    state.value = value
}

private fun setOpenedOrder(state: MutableState<TradeOrderData?>, value: TradeOrderData?) {
    state.value = value
}

private fun setFocusedOrder(state: MutableState<TradeOrderData?>, value: TradeOrderData?) {
    state.value = value
}

private fun setMenuOrder(state: MutableState<TradeOrderData?>, value: TradeOrderData?) {
    state.value = value
}

private fun setActionOrder(state: MutableState<TradeOrderData?>, value: TradeOrderData?) {
    state.value = value
}

private fun setRefundItems(
    state: MutableState<List<TradeRefundListItem>>,
    value: List<TradeRefundListItem>
) {
    // The list reference is stored as passed, with no copy or merge, so the caller must hand over
    // a new list to change the contents.
    state.value = value
}
