/*
 * Builds the order-creation screen. It loads preparation data for the item, conversation and peer,
 * fills the saveable form state once, and passes that state to a top bar, a scrolling content area
 * and a bottom bar. These share one scroll host and a set of per-field focus and bring-into-view
 * requesters. Form fields use rememberSaveable so they survive recreation, while loading and error
 * flags are plain remember state. One effect reads address-picker results from the
 * SavedStateHandle into the form, and a user-search dialog can replace the peer.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.SavedStateHandle
import com.telrelia.app.data.api.TradeOrderPeer
import com.telrelia.app.data.api.TradeOrderPrepareData
import com.telrelia.app.data.repository.AddressRepository
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.data.repository.PayeeRepository
import com.telrelia.app.ui.components.rememberFormImeScroll
import kotlinx.coroutines.flow.filter

@OptIn(
    ExperimentalLayoutApi::class,
    ExperimentalMaterial3Api::class,
    ExperimentalFoundationApi::class,
    ExperimentalComposeUiApi::class,
)
@Composable
fun GenerateOrderScreen(
    infoId: Int,
    conversationId: Long,
    peerUserId: Int,
    savedStateHandle: SavedStateHandle,
    onBack: () -> Unit,
    onCreated: (buyId: Long, conversationId: Long) -> Unit,
    onPickAddress: () -> Unit,
    onEditAddress: (addressId: Long) -> Unit = { _ -> },
    onDeliveryChanged: (deliveryType: Int) -> Unit = { _ -> },
    onPeerCleared: () -> Unit = {},
) {
    // Used here for prepare and friendlyError, and also passed to the bottom bar.
    val or = remember { OrderRepository() }
    val addressRepo = remember { AddressRepository() }
    val payeeRepo = remember { PayeeRepository() }
    val coroutineScope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val loading = remember { mutableStateOf(true) }
    // Plain remembered flag passed only to the bottom bar; it is separate from the saveable
    // formHydrated that controls seeding.
    val hydrated = remember { mutableStateOf(false) }
    val pickedAddress = remember { mutableStateOf<String?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val prepare = remember { mutableStateOf<TradeOrderPrepareData?>(null) }

    // A value of 0 means no peer; the peer object below is built only when this is above 0.
    val formPeerId = rememberSaveable { mutableIntStateOf(0) }
    val formPeerNick = rememberSaveable { mutableStateOf("") }
    val formPeerAvatar = rememberSaveable { mutableStateOf("") }
    val formPeerConv = rememberSaveable { mutableStateOf(0L) }
    val formExpectedAmount = rememberSaveable { mutableStateOf<String?>(null) }
    val formDeposit = rememberSaveable { mutableStateOf<String?>(null) }
    val formRateVal = rememberSaveable { mutableStateOf<String?>(null) }
    // Starts at -1. With -1, neither delivery comparison in the seeding step matches, so no
    // default address is loaded.
    val formDeliveryType = rememberSaveable { mutableIntStateOf(-1) }
    val formAddress = rememberSaveable { mutableStateOf("") }
    val formAddressId = rememberSaveable { mutableStateOf<Long?>(null) }
    // Saveable so that after recreation the prepare reload does not overwrite what the user
    // already entered.
    val formHydrated = rememberSaveable { mutableStateOf(false) }

    val showUserSearch = remember { mutableStateOf(false) }

    val formPayType = rememberSaveable { mutableIntStateOf(2) }

    // One scroll host for the whole form, so focused fields can be brought into view.
    val scrollState = rememberScrollState()
    val formScroll = rememberFormImeScroll(scrollState)
    val scrollHost = formScroll.host

    val addressReq = remember { BringIntoViewRequester() }
    val peerReq = remember { BringIntoViewRequester() }
    val deliveryReq = remember { BringIntoViewRequester() }
    val amountReq = remember { BringIntoViewRequester() }
    val remarkReq = remember { BringIntoViewRequester() }

    val addressFocus = remember { FocusRequester() }
    val amountFocus = remember { FocusRequester() }
    val rateFocus = remember { FocusRequester() }

    val addressError = remember { mutableStateOf<String?>(null) }
    val amountError = remember { mutableStateOf<String?>(null) }
    val rateError = remember { mutableStateOf<String?>(null) }

    // Rebuilt on every recomposition from the four saveable peer fields; a blank avatar becomes
    // null.
    val peer: TradeOrderPeer? = if (formPeerId.intValue > 0) {
        TradeOrderPeer(
            sys_id = formPeerId.intValue,
            nickname = formPeerNick.value,
            avatar = formPeerAvatar.value.takeIf { it.isNotBlank() },
            conversation_id = formPeerConv.value,
        )
    } else null

    // Address picker returned: apply selected address to the open form.
    LaunchedEffect(savedStateHandle) {
        // Only true values pass the filter. The flag is removed before the payload is read, so a
        // handled result is not read from the handle again.
        savedStateHandle.getStateFlow("address_pick_ready", false).filter { it }.collect {
            savedStateHandle.remove<Boolean>("address_pick_ready")

            // When an id came back, its snapshot replaces the address text. A missing snapshot
            // gives an empty string.
            val savedId = savedStateHandle.get<Long>(WameiConstants.ADDRESS_PICK_SYSID)
            if (savedId != null) {
                formAddressId.value = savedId
                formAddress.value = savedStateHandle.remove<String>(WameiConstants.ADDRESS_PICK_SNAPSHOT).orEmpty()
                savedStateHandle.remove<Long>(WameiConstants.ADDRESS_PICK_SYSID)
            } else {
                // No id came back: open the picker again.
                savedStateHandle.remove<String>(WameiConstants.ADDRESS_PICK_SNAPSHOT)
                // The snapshot key is cleared first so that a stale value cannot be applied on the
                // next return.
                onPickAddress()
            }
        }
    }

    // Runs again whenever the item, conversation or peer argument changes. The seeded value is
    // captured before the suspend call.
    LaunchedEffect(infoId, conversationId, peerUserId) {
        val seeded = formHydrated.value
        // If the form was already seeded, no spinner is shown and the existing form stays visible
        // during the reload.
        if (!seeded) loading.value = true
        loadError.value = null
        runCatching { or.prepare(infoId, conversationId, peerUserId) }
            .onSuccess { data ->
                prepare.value = data
                // Server peer data is applied on the first seeding, or when no peer is set (id 0).
                // A peer the user already chose therefore survives a reload.
                if (!seeded || formPeerId.intValue <= 0) {
                    applyPeer(
                        formPeerId,
                        formPeerNick,
                        formPeerAvatar,
                        formPeerConv,
                        data.peer,
                    )
                }
                if (!seeded) {
                    // An address is wanted when a seller has delivery type 1 or a buyer has type
                    // 0. For example, owner_is_seller true with type 1 gives true, and type -1
                    // gives false for both roles.
                    val wantsAddress = if (data.owner_is_seller)
                        formDeliveryType.intValue == 1
                    else
                        formDeliveryType.intValue == 0

                    if (wantsAddress && formAddress.value.isBlank()) {
                        // A failed address list is ignored; the form is still marked hydrated
                        // below, so it is not retried on the next run.
                        runCatching { addressRepo.list() }.onSuccess { addrs ->
                            val def = addrs.firstOrNull { addr -> addr.is_default } ?: addrs.firstOrNull()

                            // Addresses with a blank name are skipped, which leaves the address
                            // empty.
                            if (def != null && def.name.trim().isNotEmpty()) {
                                formAddressId.value = def.address_id
                                formAddress.value = def.snapshot
                            }
                        }
                    }
                    // Set only inside onSuccess, so after a failed prepare the next run seeds
                    // again with the spinner.
                    formHydrated.value = true
                }
                loadError.value = null
            }
            .onFailure { e ->
                loadError.value = or.friendlyError(e, "加载失败")
            }
        // Reached after both success and failure, so the spinner always clears.
        loading.value = false
    }

    // Window insets are zeroed, so the Scaffold adds no system-bar padding; innerPadding covers
    // only the top and bottom bars.
    Scaffold(
        topBar = { GenerateOrderTopBar(onBack) },
        bottomBar = { GenerateOrderBottomBar(scrollHost, prepare, loading, peer, coroutineScope, scrollState, addressReq, peerReq, keyboardController, deliveryReq, amountReq, remarkReq, onPickAddress, formExpectedAmount, formDeposit, formRateVal, formDeliveryType, formAddress, formAddressId, onEditAddress, payeeRepo, onPeerCleared, or, infoId, conversationId, formPayType, onCreated, hydrated, showUserSearch, addressError, addressFocus, amountError, amountFocus, rateError, rateFocus, pickedAddress) },
        containerColor = PageBg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        GenerateOrderContent(scrollHost, scrollState, loading, loadError, prepare, infoId, onDeliveryChanged, formScroll, addressReq, peer, showUserSearch, addressFocus, peerReq, formExpectedAmount, amountFocus, deliveryReq, formDeposit, rateFocus, amountReq, formRateVal, formPayType, addressError, amountError, rateError, remarkReq, formDeliveryType, onPickAddress, formAddress, innerPadding)
    }

    // 用戶搜索 Dialog
    if (showUserSearch.value) {
        // The search looks for the other side of the trade: a seller searches for a buyer. While
        // prepare is still null, it defaults to searching for a seller.
        val sellerCurrent = prepare.value?.owner_is_seller == true
        val searchRoleTitle = if (sellerCurrent) "买家" else "卖家"
        UserSearchDialog(
            roleTitle = searchRoleTitle,
            onDismiss = { showUserSearch.value = false },
            onSelect = { selectSearchedPeer(formPeerId, formPeerNick, formPeerAvatar, formPeerConv, showUserSearch, it) },
        )
    }
}

private val PageBg = Color(0xFFF5F6F8)
internal val Green = Color(0xFF11B658)
private val Line = Color(0xFFEEEEEE)
