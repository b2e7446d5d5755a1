/*
 * Holds the plumbing for the order detail screen: empty callbacks, accessor properties over
 * Compose states, factories for a few initial states, and the coroutine that reloads one order.
 * Every accessor reads and writes the wrapped state's value directly, so the screen and reload
 * share one set of MutableState objects. reload takes those states as arguments and changes them
 * in a fixed order: it raises an indicator, fetches the order, stores the result or an error, and
 * then clears the indicator. The local address and coordinates are filled from the order only
 * while they are still untouched and blank.
 */
package com.telrelia.app.ui.order

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.telrelia.app.data.api.TradeOrderData
import com.telrelia.app.data.api.TradeRefundListItem
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small callbacks that do nothing, read and write helpers for the screen's
// compose states, and the function that reloads order detail in a coroutine.
// State setters used here and declared elsewhere in this file:
//   private fun setErrorMessage(state: MutableState<String?>, s: String?)
//   private fun setOrder(state: MutableState<TradeOrderData?>, data: TradeOrderData)
//   internal fun setLocalAddress(state: MutableState<String>, s: String)
private fun ignoreLong1(value: Long) = Unit
/**
 * Each of these functions ignores its arguments and returns Unit. It can be passed wherever a
 * callback of that shape is required, and calling it has no effect.
 */
private fun ignoreLong2(value: Long) = Unit
private fun ignoreOrder(data: TradeOrderData) = Unit
private fun ignoreLongText(value: Long, text: String) = Unit
private fun ignoreLong3(value: Long) = Unit
private fun ignoreLongPair(first: Long, second: Long) = Unit
private fun ignoreInt1(index: Int) = Unit
private fun noopAction1() = Unit
private fun noopAction2() = Unit
private fun noopAction3() = Unit
private fun noopAction4() = Unit
private fun noopAction5() = Unit
private fun ignoreInt2(index: Int) = Unit

/**
 * Getting or setting through any of these extension properties is the same as using the state's
 * value. A write therefore notifies Compose readers exactly as a direct value assignment would.
 */
private var MutableState<Boolean>.loading: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.refreshing: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag35: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String?>.error: String?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<TradeOrderData?>.order: TradeOrderData?
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Every call creates a new state that starts blank. reload treats a blank value as "not yet
 * filled" and may copy the order's address into it.
 */
private fun rememberOrderLocalAddress(): MutableState<String> = mutableStateOf("")

private var MutableState<String>.localAddress: String
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Every call creates a new state that starts at zero.
 */
private fun rememberOrderNoSelection(): MutableState<Long> = mutableStateOf(0L)

private var MutableState<Long>.orderNo: Long
    get() = value
    set(value) {
        this.value = value
    }

/**
 * NaN stands for "no coordinate". reload also writes NaN when the order has no latitude, so the
 * initial state and a missing value look the same.
 */
private fun rememberLocalLatitude(): MutableState<Double> = mutableStateOf(Double.NaN)

private var MutableState<Double>.localLat: Double
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Starts at NaN for the same reason as the latitude state, and reload writes NaN when the order's
 * longitude is null.
 */
private fun rememberLocalLongitude(): MutableState<Double> = mutableStateOf(Double.NaN)

private var MutableState<Double>.localLng: Double
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Starts false. While it stays false, reload may overwrite a blank local address with the order's
 * address.
 */
private fun rememberAddressTouched(): MutableState<Boolean> = mutableStateOf(false)

private var MutableState<Boolean>.addressTouched: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag64: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag65: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag67: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag68: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag70: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag71: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag73: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag74: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag76: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag77: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag79: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag80: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag82: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag83: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag85: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag86: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag88: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag89: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<TradeOrderData?>.currentOrder: TradeOrderData?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<List<TradeRefundListItem>>.refunds: List<TradeRefundListItem>
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag97: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag98: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag100: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.flag101: Boolean
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Holds a suspendable loader that returns an order. The accessor only stores and returns the
 * lambda; it never invokes it.
 */
private var MutableState<suspend () -> TradeOrderData>.loadFunction: suspend () -> TradeOrderData
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.message: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<(TradeOrderData) -> Unit>.onLoaded: (TradeOrderData) -> Unit
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Returns at once and does all its work in a coroutine launched in scope. Callers must pass the
 * same state objects the screen reads, otherwise the results are never shown.
 */
private fun reload(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    order: MutableState<TradeOrderData?>,
    loading: MutableState<Boolean>,
    repo: OrderRepository,
    orderNo: Long,
    error: MutableState<String?>,
    addressTouched: MutableState<Boolean>,
    localAddress: MutableState<String>,
    localLat: MutableState<Double>,
    localLng: MutableState<Double>,
    fromPull: Boolean = false
) {
    scope.launch {
        // Pull-to-refresh shows its own indicator; otherwise show loading only while no order is shown yet
        if (fromPull) {
            refreshing.refreshing = true
        } else {
            // The full loading indicator appears only on a first load. For example, if an order is
            // already shown, loading is set to false and the old content stays visible while the
            // new data is fetched.
            loading.loading = order.order == null
        }
        try {
            // Any exception thrown by detail is sent to onFailure instead of escaping the
            // coroutine. Either way the finally block still runs.
            runCatching {
                repo.detail(orderNo)
            }.onSuccess { data ->
                setOrder(order, data)
                setErrorMessage(error, null)
                // Fill the local address from the order unless the user has already edited it
                if (!addressTouched.addressTouched && localAddress.localAddress.isBlank()) {
                    setLocalAddress(localAddress, data.address)
                    // A null coordinate from the order becomes NaN, which matches the initial
                    // state.
                    localLat.localLat = data.latitude ?: Double.NaN
                    localLng.localLng = data.longitude ?: Double.NaN
                }
            }.onFailure { e ->
                setErrorMessage(error, repo.friendlyError(e, "加载失败"))
                if (fromPull) {
                    // Only a pull-to-refresh shows a toast. It displays the message just stored,
                    // or a separate fallback if that message is null.
                    AppToast.show(error.error ?: "刷新失败")
                }
            }
        } finally {
            // The finally block always clears loading, even if this run never raised it.
            // refreshing is cleared only when this run set it.
            loading.loading = false
            if (fromPull) refreshing.refreshing = false
        }
    }
}
