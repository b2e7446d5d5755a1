/*
 * Renders the body of the order-generation screen, choosing a loading spinner, a load error or the
 * order form from the shared loading, error and prepare-data states. The form stacks a product
 * header, a counterpart card, an order-details card and a total card with submit. The caller owns
 * all the field, focus, bring-into-view and index states and passes them down, so they outlive
 * recompositions of this body. The shared FormImeScrollHost receives both the scroll viewport's
 * coordinates and the submit card's coordinates.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.TradeOrderPeer
import com.telrelia.app.data.api.TradeOrderPrepareData
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.components.FormImeScrollState
import com.telrelia.app.ui.components.ListErrorStatusText

// Scaffold content: a spinner while loading, an error text when loading failed,
// otherwise the scrollable order form.
@Composable
private fun OrderContent(
    host: FormImeScrollHost,
    scrollState: ScrollState,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    dataState: MutableState<TradeOrderPrepareData?>,
    fallbackInfoId: Int,
    onInfoIdChange: (Int) -> Unit,
    formScroll: FormImeScrollState,
    partyRequest: BringIntoViewRequester,
    peer: TradeOrderPeer,
    partyState: MutableState<String>,
    addressFocus: FocusRequester,
    addressRequest: BringIntoViewRequester,
    addressState: MutableState<String>,
    noteFocus: FocusRequester,
    noteRequest: BringIntoViewRequester,
    noteState: MutableState<String>,
    amountFocus: FocusRequester,
    amountRequest: BringIntoViewRequester,
    amountState: MutableState<String>,
    selectedIndex: MutableIntState,
    extraState1: MutableState<String>,
    extraState2: MutableState<String>,
    extraState3: MutableState<String>,
    submitRequest: BringIntoViewRequester,
    submitIndex: MutableIntState,
    onSubmit: () -> Unit,
    submitState: MutableState<String>,
    innerPadding: PaddingValues
) {
    // The branch order matters. Loading wins over everything. An error only replaces the screen
    // when no prepare data exists yet. If nothing is loading, no error is set and data is null,
    // nothing is drawn.
    when {
        loadingState.value -> {
            Box(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }
        }
        // If a later load fails while data is already present, this branch is skipped and the
        // existing form stays visible.
        errorState.value != null && dataState.value == null -> {
            Box(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentAlignment = Alignment.Center
            ) { ListErrorStatusText(errorState.value ?: "加载失败") }
        }
        dataState.value != null -> {
            // The enclosing branch condition has just checked this value for null, so the non-null
            // assertion holds for this read.
            val prepare = dataState.value!!
            // Labels the other party: if the current owner is the seller, the counterpart is shown
            // as the buyer, and otherwise as the seller.
            val role = if (prepare.owner_is_seller) "买家" else "卖家"

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .onGloballyPositioned { coords ->
                        host.setViewportCoords(coords)
                    }
                    .verticalScroll(scrollState)
                    .padding(12.dp)
                    .padding(bottom = 16.dp)
            ) {
                ProductHeader(prepare) {
                    // Uses the prepare data's info_id only when it is positive, and otherwise uses
                    // fallbackInfoId. For example, a null or 0 info_id with fallback 42 calls
                    // onInfoIdChange(42). If both values are 0 or less, the tap does nothing.
                    val id = prepare.info_id?.takeIf { it > 0 } ?: fallbackInfoId
                    if (id > 0) {
                        onInfoIdChange(id)
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                WhiteCard {
                    PartyCardContent(partyRequest, role, peer, partyState)
                }

                Spacer(modifier = Modifier.height(12.dp))

                WhiteCard {
                    OrderDetailsContent(
                        addressFocus,
                        addressRequest,
                        host,
                        addressState,
                        noteFocus,
                        noteRequest,
                        noteState,
                        amountFocus,
                        amountRequest,
                        amountState,
                        selectedIndex,
                        extraState1,
                        extraState2,
                        extraState3
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Reports the submit card's layout coordinates to the host each time it is
                // positioned.
                WhiteCard(Modifier.onGloballyPositioned { coords ->
                    trackSubmitCard(host, coords)
                }) {
                    OrderTotalContent(prepare, submitRequest, submitIndex, onSubmit, submitState)
                }

                // Extends the scrollable content by the height taken from formScroll, so the end
                // of the form can scroll further up than its natural length allows.
                Spacer(modifier = Modifier.height(formScroll.bottomSpacer))
            }
        }
    }
}
