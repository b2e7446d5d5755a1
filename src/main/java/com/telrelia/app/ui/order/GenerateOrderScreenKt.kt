/*
 * Holds the state helpers for an order-creation form. Factories create Compose state with starting
 * values: empty text, zero ids and counts, page index 1. Getters and setters read or write
 * `.value` on holders that the caller owns and passes in. `locateOrderField` moves the user to one
 * form field on the caller's coroutine scope. `applyPeer` copies a peer into four separate
 * holders. The idempotency key is created lazily and then reused for as long as its holder lives.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.telrelia.app.data.api.TradeOrderPeer
import com.telrelia.app.data.api.TradeOrderPrepareData
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.util.createClientRequestId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * These callbacks ignore their argument and return Unit, for slots that need a function but should
 * do nothing.
 */
private fun noOpLongCallback(value: Long) = Unit

private fun noOpIntCallback(value: Int) = Unit

private fun noOpCallback() = Unit

private fun isUserSearchPanelShown(state: MutableState<Boolean>): Boolean = state.value

private fun setUserSearchPanelShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The key stays null until `sessionIdempotencyKey` first stores one, so every later submission
 * through the same holder reads back that same key.
 */
private fun getIdempotencyKey(state: MutableState<String?>): String? = state.value

// Returns the stored key, creating and storing a new one on first use.
private fun sessionIdempotencyKey(state: MutableState<String?>): String =
    getIdempotencyKey(state) ?: createClientRequestId().also { setIdempotencyKey(state, it) }

private fun getAddressText(state: MutableState<String>): String = state.value

private fun getPrepareData(state: MutableState<TradeOrderPrepareData?>): TradeOrderPrepareData? =
    state.value

/**
 * The selection starts at index 0.
 */
private fun createSelectedIndexState(): MutableIntState =
    mutableIntStateOf(0)

/**
 * A value of 0 means no peer, because `applyPeer` writes 0 for a missing peer or a non-positive
 * id.
 */
private fun getPeerUserId(state: MutableIntState): Int = state.intValue

private fun createPeerUsernameState(): MutableState<String> =
    mutableStateOf("")

private fun getPeerUsername(state: MutableState<String>): String = state.value

private fun createPeerAvatarState(): MutableState<String> =
    mutableStateOf("")

private fun getPeerAvatar(state: MutableState<String>): String = state.value

/**
 * Like the user id, 0L stands for no conversation; `applyPeer` stores 0L for a null or
 * non-positive id.
 */
private fun createPeerConversationState(): MutableState<Long> =
    mutableStateOf(0L)

private fun getPeerConversationId(state: MutableState<Long>): Long = state.value

private fun setPeerConversationId(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun createRemarkState(): MutableState<String> =
    mutableStateOf("")

private fun getRemarkText(state: MutableState<String>): String = state.value

private fun createQuantityTextState(): MutableState<String> =
    mutableStateOf("")

private fun getQuantityText(state: MutableState<String>): String = state.value

private fun createQualityTextState(): MutableState<String> =
    mutableStateOf("")

private fun getQualityText(state: MutableState<String>): String = state.value

/**
 * Unlike the other counters here, the page index starts at 1 rather than 0.
 */
private fun createPageIndexState(): MutableIntState =
    mutableIntStateOf(1)

private fun getPageIndex(state: MutableIntState): Int = state.intValue

private fun createPriceTextState(): MutableState<String> =
    mutableStateOf("")

private fun getPriceText(state: MutableState<String>): String = state.value

/**
 * The amount is kept as a Long, separate from the free-text price state.
 */
private fun createAmountState(): MutableState<Long> =
    mutableStateOf(0L)

private fun getAmount(state: MutableState<Long>): Long = state.value

private fun setAmount(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun createDialogVisibleState(): MutableState<Boolean> =
    mutableStateOf(false)

private fun isDialogVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPickerVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setPickerVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun createCountState(): MutableIntState =
    mutableIntStateOf(0)

private fun getCount(state: MutableIntState): Int = state.intValue

/**
 * These coordinates are null until set, and they are passed to the IME host exactly as stored.
 */
private fun getPriceFieldCoords(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = state.value

private fun getQuantityFieldCoords(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = state.value

private fun getQualityFieldCoords(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = state.value

// Scrolls the form to the target field, then focuses it or opens its picker.
private fun locateOrderField(
    scope: CoroutineScope,
    formScrollState: ScrollState,
    peerBringIntoView: BringIntoViewRequester,
    imeHost: FormImeScrollHost,
    priceBringIntoView: BringIntoViewRequester,
    keyboardController: SoftwareKeyboardController?,
    quantityBringIntoView: BringIntoViewRequester,
    qualityBringIntoView: BringIntoViewRequester,
    addressBringIntoView: BringIntoViewRequester,
    onPickAddress: () -> Unit,
    showUserSearchDialog: MutableState<Boolean>,
    priceFieldCoords: MutableState<LayoutCoordinates?>,
    priceFocusRequester: FocusRequester,
    quantityFieldCoords: MutableState<LayoutCoordinates?>,
    quantityFocusRequester: FocusRequester,
    qualityFieldCoords: MutableState<LayoutCoordinates?>,
    qualityFocusRequester: FocusRequester,
    target: OrderFieldTarget,
) {
    // The work runs in a launched coroutine, so this function returns at once and the caller never
    // suspends.
    scope.launch {
        // Every target waits here first, so text fields get focus only after 120 + 280 = 400 ms.
        delay(120)
        when (target) {
            OrderFieldTarget.PEER -> {
                // The form scrolls back to the top by its own offset; for example, at value 350 it
                // scrolls by -350.0f and lands at 0. When it is already at 0, this step is
                // skipped.
                if (formScrollState.value > 0) {
                    formScrollState.animateScrollBy(-formScrollState.value.toFloat())
                }
                // The peer row is brought into view only after the scroll-to-top has finished,
                // because `animateScrollBy` suspends until it is done.
                peerBringIntoView.bringIntoView()
                // Writing true into `showUserSearchDialog` opens the user search for choosing a
                // peer.
                setPickerVisible(showUserSearchDialog, true)
            }
            OrderFieldTarget.PRICE -> {
                // The host gets the field's requester and its last known coordinates, which may be
                // null.
                imeHost.onFieldFocused(
                    bringIntoViewRequester = priceBringIntoView,
                    fieldCoordinates = getPriceFieldCoords(priceFieldCoords),
                )
                // Focus is requested only after this second wait, once the host has been asked to
                // scroll.
                delay(280)
                // Any failure from `requestFocus` is swallowed, so the keyboard call below still
                // runs.
                runCatching { priceFocusRequester.requestFocus() }
                // With no keyboard controller, nothing is shown, but the focus request still
                // stands.
                keyboardController?.show()
            }
            OrderFieldTarget.QUANTITY -> {
                imeHost.onFieldFocused(
                    bringIntoViewRequester = quantityBringIntoView,
                    fieldCoordinates = getQuantityFieldCoords(quantityFieldCoords),
                )
                delay(280)
                // This is the same sequence as for the price field, using the quantity field's
                // requester and coordinates.
                runCatching { quantityFocusRequester.requestFocus() }
                keyboardController?.show()
            }
            OrderFieldTarget.QUALITY -> {
                imeHost.onFieldFocused(
                    bringIntoViewRequester = qualityBringIntoView,
                    fieldCoordinates = getQualityFieldCoords(qualityFieldCoords),
                )
                delay(280)
                // This is the same sequence again, for the quality field.
                runCatching { qualityFocusRequester.requestFocus() }
                keyboardController?.show()
            }
            OrderFieldTarget.ADDRESS -> {
                // The address target only asks the host to scroll; it never requests focus or
                // shows the keyboard.
                imeHost.requestScroll(bringIntoViewRequester = addressBringIntoView)
                delay(280)
                // The address row is brought into view once more after the wait, and then the
                // address picker opens through `onPickAddress`.
                addressBringIntoView.bringIntoView()
                onPickAddress()
            }
        }
    }
}

/**
 * Copies one peer into four holders; a null peer resets all four, to 0, "", "" and 0L.
 */
private fun applyPeer(
    peerUserId: MutableIntState,
    peerUsername: MutableState<String>,
    peerAvatar: MutableState<String>,
    peerConversationId: MutableState<Long>,
    peer: TradeOrderPeer?,
) {
    // Ids that are not positive are stored as 0, so a `user_id` of -3 becomes 0, the same as a
    // missing peer.
    setPeerUserId(peerUserId, peer?.user_id?.takeIf { it > 0 } ?: 0)
    setPeerUsername(peerUsername, peer?.username ?: "")
    setPeerAvatar(peerAvatar, peer?.avatar ?: "")
    // A conversation id of 0L or less is stored as 0L, matching the rule for the user id.
    setPeerConversationId(peerConversationId, peer?.conversation_id?.takeIf { it > 0L } ?: 0L)
}
