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
import com.telrelia.app.data.api.TradeDeliveryType
import com.telrelia.app.data.api.TradeOrderPeer
import com.telrelia.app.data.api.TradeOrderPrepareData
import com.telrelia.app.data.repository.AddressRepository
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.data.repository.PayeeRepository
import com.telrelia.app.ui.address.AddressPickResultKeys
import com.telrelia.app.ui.components.rememberFormImeScroll
import kotlinx.coroutines.flow.filter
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
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.components.MineSubPageTopBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.verticalScroll
import com.telrelia.app.ui.components.FormImeScrollState
import com.telrelia.app.ui.components.ListErrorStatusText
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextOverflow
import com.telrelia.app.data.api.UserSearchResultItem
import com.telrelia.app.ui.address.OrderAddressBookRow
import com.telrelia.app.media.firstStaticCoverUrl
import com.telrelia.app.media.formatPrice
import com.telrelia.app.media.listQuantityText
import com.telrelia.app.ui.components.MediaCover
import com.telrelia.app.ui.components.PriceText
import com.telrelia.app.ui.components.PriceRed
import androidx.compose.foundation.border
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import com.telrelia.app.ui.components.switchImeKeyboardType
import androidx.compose.foundation.gestures.animateScrollBy
import com.telrelia.app.util.createClientRequestId
import kotlinx.coroutines.delay
import com.telrelia.app.data.api.TradeOrderCreateBody
import com.telrelia.app.data.api.toApiException
import retrofit2.HttpException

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
    val orderRepository = remember { OrderRepository() }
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
    val formExpectedAmount = rememberSaveable { mutableStateOf("") }
    val formDeposit = rememberSaveable { mutableStateOf("") }
    val formRateVal = rememberSaveable { mutableStateOf("") }
    // Starts at 0, the express-delivery tab, so the seeding step can load a default address for a
    // buyer.
    val formDeliveryType = rememberSaveable { mutableIntStateOf(0) }
    val formAddress = rememberSaveable { mutableStateOf("") }
    val formAddressId = rememberSaveable { mutableStateOf(0L) }
    // Saveable so that after recreation the prepare reload does not overwrite what the user
    // already entered.
    val formHydrated = rememberSaveable { mutableStateOf(false) }

    val showUserSearch = remember { mutableStateOf(false) }

    val formPayType = rememberSaveable { mutableIntStateOf(0) }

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

    val addressError = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val amountError = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val rateError = remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Rebuilt on every recomposition from the four saveable peer fields; a blank avatar becomes
    // null.
    val peer: TradeOrderPeer? = if (formPeerId.intValue > 0) {
        TradeOrderPeer(
            user_id = formPeerId.intValue,
            username = formPeerNick.value,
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
            val savedId = savedStateHandle.get<Long>(AddressPickResultKeys.ADDRESS_ID)
            if (savedId != null) {
                formAddressId.value = savedId
                formAddress.value = savedStateHandle.remove<String>(AddressPickResultKeys.SNAPSHOT).orEmpty()
                savedStateHandle.remove<Long>(AddressPickResultKeys.ADDRESS_ID)
            } else {
                // No id came back: open the picker again.
                savedStateHandle.remove<String>(AddressPickResultKeys.SNAPSHOT)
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
        runCatching { orderRepository.prepare(infoId, conversationId, peerUserId) }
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
                        formDeliveryType.intValue == TradeDeliveryType.PICKUP
                    else
                        formDeliveryType.intValue == TradeDeliveryType.EXPRESS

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
                loadError.value = orderRepository.friendlyError(e, "加载失败")
            }
        // Reached after both success and failure, so the spinner always clears.
        loading.value = false
    }

    // Window insets are zeroed, so the Scaffold adds no system-bar padding; innerPadding covers
    // only the top and bottom bars.
    Scaffold(
        topBar = { GenerateOrderTopBar(onBack) },
        bottomBar = { GenerateOrderSubmitBar(scrollHost, prepare, loading, peer, coroutineScope, scrollState, addressReq, peerReq, keyboardController, deliveryReq, amountReq, remarkReq, onPickAddress, formExpectedAmount, formDeposit, formRateVal, formDeliveryType, formAddress, formAddressId, onEditAddress, payeeRepo, onPeerCleared, orderRepository, infoId, conversationId, formPayType, onCreated, hydrated, showUserSearch, addressError, addressFocus, amountError, amountFocus, rateError, rateFocus, pickedAddress) },
        containerColor = PageBg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        OrderContent(scrollHost, scrollState, loading, loadError, prepare, infoId, onDeliveryChanged, formScroll, addressReq, peer, showUserSearch, addressFocus, peerReq, formExpectedAmount, amountFocus, deliveryReq, formDeposit, rateFocus, amountReq, formRateVal, formPayType, addressError, amountError, rateError, remarkReq, formDeliveryType, onPickAddress, formAddress, innerPadding)
    }

    // 用戶搜索 Dialog
    if (showUserSearch.value) {
        // The search looks for the other side of the trade: a seller searches for a buyer. While
        // prepare is still null, it defaults to searching for a seller.
        val sellerCurrent = prepare.value?.owner_is_seller == true
        val searchRoleTitle = if (sellerCurrent) "买家" else "卖家"
        UserSearchDialog(
            peerRoleLabel = searchRoleTitle,
            onDismiss = { showUserSearch.value = false },
            onUserSelected = { formPeerId.onUserPicked(formPeerNick, formPeerAvatar, formPeerConv, showUserSearch, it) },
        )
    }
}

private val PageBg = Color(0xFFF5F6F8)
internal val Green = Color(0xFF11B658)
private val Line = Color(0xFFEEEEEE)

/*
 * Renders the order-creation page's top bar and its bottom submit bar, on a light grey page
 * background. The submit bar appears only once the prepared order data exists and the page has
 * finished loading. On tap it checks, in a fixed order, the counterparty, price, quantity, quality
 * text and, when this side's delivery mode needs one, the address and its name. The first failing
 * check shows a toast, calls locateOrderField with that field's target and stops. When every check
 * passes, it marks the shared submitting state and launches submitOrder on the caller's coroutine
 * scope with the parsed numbers.
 */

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
    onSubmitError: (Long, Long) -> Unit,
    submittingState: MutableState<Boolean>,
    locatingState: MutableState<Boolean>,
    priceState: MutableState<LayoutCoordinates?>,
    priceFocus: FocusRequester,
    quantityState: MutableState<LayoutCoordinates?>,
    quantityFocus: FocusRequester,
    qualityState: MutableState<LayoutCoordinates?>,
    qualityFocus: FocusRequester,
    stepStateTwo: MutableState<String?>,
) {
    // Without prepared order data nothing is rendered, so every later use of data, such as
    // owner_is_seller, can rely on a non-null value.
    val data = getPrepareData(preparedState) ?: return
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
            .onGloballyPositioned(remember(host) { { coords: LayoutCoordinates -> host.submitBarCoords = coords } })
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
                    // differs only in target. locatingState is passed as the showUserSearchDialog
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
                        onPickAddress = onNoAddress,
                        showUserSearchDialog = locatingState,
                        priceFieldCoords = priceState,
                        priceFocus = priceFocus,
                        quantityFieldCoords = quantityState,
                        quantityFocus = quantityFocus,
                        qualityFieldCoords = qualityState,
                        qualityFocus = qualityFocus,
                        target = OrderFieldTarget.PEER,
                    )
                    // Leaves only the click lambda, so no later check runs and nothing is
                    // submitted.
                    return@Button
                }
                val price = getPriceText(priceInput).toDoubleOrNull()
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
                        onPickAddress = onNoAddress,
                        showUserSearchDialog = locatingState,
                        priceFieldCoords = priceState,
                        priceFocus = priceFocus,
                        quantityFieldCoords = quantityState,
                        quantityFocus = quantityFocus,
                        qualityFieldCoords = qualityState,
                        qualityFocus = qualityFocus,
                        target = OrderFieldTarget.PRICE,
                    )
                    // Stops here, so a bad quantity is not reported until the price is valid.
                    return@Button
                }
                val qty = getQuantityText(quantityInput).toDoubleOrNull()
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
                        onPickAddress = onNoAddress,
                        showUserSearchDialog = locatingState,
                        priceFieldCoords = priceState,
                        priceFocus = priceFocus,
                        quantityFieldCoords = quantityState,
                        quantityFocus = quantityFocus,
                        qualityFieldCoords = qualityState,
                        qualityFocus = qualityFocus,
                        target = OrderFieldTarget.QUANTITY,
                    )
                    // Stops before the quality check.
                    return@Button
                }
                if (getQualityText(qualityInput).trim().isEmpty()) {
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
                        onPickAddress = onNoAddress,
                        showUserSearchDialog = locatingState,
                        priceFieldCoords = priceState,
                        priceFocus = priceFocus,
                        quantityFieldCoords = quantityState,
                        quantityFocus = quantityFocus,
                        qualityFieldCoords = qualityState,
                        qualityFocus = qualityFocus,
                        target = OrderFieldTarget.QUALITY,
                    )
                    // Stops before the address checks.
                    return@Button
                }
                // Whether this side of the order has to supply an address for the chosen delivery mode
                val needShipAddr = if (data.owner_is_seller) {
                    // A seller-owned order needs an address only in delivery mode 1.
                    deliveryMode(deliveryState) == TradeDeliveryType.PICKUP
                } else {
                    // A buyer-owned order needs an address only in delivery mode 0; any other mode
                    // value means no address for either side.
                    deliveryMode(deliveryState) == TradeDeliveryType.EXPRESS
                }
                if (needShipAddr && getAddressText(addressInput).trim().isEmpty()) {
                    // The hint depends on the mode alone: mode 1 asks for a pickup address and
                    // every other mode asks for a receiving address.
                    val addrHint = if (deliveryMode(deliveryState) == TradeDeliveryType.PICKUP) "请选择自提地址" else "请选择收货地址"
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
                        onPickAddress = onNoAddress,
                        showUserSearchDialog = locatingState,
                        priceFieldCoords = priceState,
                        priceFocus = priceFocus,
                        quantityFieldCoords = quantityState,
                        quantityFocus = quantityFocus,
                        qualityFieldCoords = qualityState,
                        qualityFocus = qualityFocus,
                        target = OrderFieldTarget.ADDRESS,
                    )
                    // Stops before the name check, so an empty address never reaches
                    // orderAddressNameMissing.
                    return@Button
                }
                if (needShipAddr && orderAddressNameMissing(getAddressText(addressInput))) {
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
                        onPickAddress = {},
                        showUserSearchDialog = locatingState,
                        priceFieldCoords = priceState,
                        priceFocus = priceFocus,
                        quantityFieldCoords = quantityState,
                        quantityFocus = quantityFocus,
                        qualityFieldCoords = qualityState,
                        qualityFocus = qualityFocus,
                        target = OrderFieldTarget.ADDRESS,
                    )
                    // A positive stored id hands that id to onAddressPicked; an id of 0 or below
                    // falls back to onNoAddress.
                    if (addressId(addressIdState) > 0) {
                        // Passes the currently stored address id.
                        onAddressPicked(addressId(addressIdState))
                    } else {
                        // Opens the address picker.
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
                    createOrderAction(
                        prepare = data,
                        onPayee = onSubmitSuccess,
                        repo = orderRepository,
                        submitting = submittingState,
                        payeeRepo = payeeRepository,
                        infoId = orderType,
                        conversationId = orderId,
                        selected = peer,
                        priceVal = price,
                        qtyVal = qty,
                        priceType = stepState,
                        idempotencyKey = stepStateTwo,
                        quality = qualityInput,
                        delivery = deliveryState,
                        address = addressInput,
                        needAddressNow = needShipAddr,
                        addressId = addressIdState,
                        onCreated = onSubmitError,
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
                val price = getPriceText(priceInput).trim().takeIf { (it.toDoubleOrNull() ?: 0.0) > 0 }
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

/*
 * Renders the body of the order-generation screen, choosing a loading spinner, a load error or the
 * order form from the shared loading, error and prepare-data states. The form stacks a product
 * header, a counterpart card, an order-details card and a total card with submit. The caller owns
 * all the field, focus, bring-into-view and index states and passes them down, so they outlive
 * recompositions of this body. The shared FormImeScrollHost receives both the scroll viewport's
 * coordinates and the submit card's coordinates.
 */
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
    peer: TradeOrderPeer?,
    partyState: MutableState<Boolean>,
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
    extraState1: MutableState<LayoutCoordinates?>,
    extraState2: MutableState<LayoutCoordinates?>,
    extraState3: MutableState<LayoutCoordinates?>,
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
                        host.viewportCoords = coords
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
                    SelectableRow(partyRequest, role, peer, partyState)
                }

                Spacer(modifier = Modifier.height(12.dp))

                WhiteCard {
                    OrderFormContent(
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
                    reportFormContentBottom(host, coords)
                }) {
                    DeliveryAndAddressContent(prepare, submitRequest, submitIndex, onSubmit, submitState)
                }

                // Extends the scrollable content by the height taken from formScroll, so the end
                // of the form can scroll further up than its natural length allows.
                Spacer(modifier = Modifier.height(formScroll.bottomSpacer))
            }
        }
    }
}

/*
 * Draws one labelled field for choosing a trade-order peer. Both branches only write true into the
 * caller-owned openSheet state, so the caller decides what opening means and when it resets. The
 * caller-supplied requester lets the caller scroll this field into view.
 */

// Shows either the selected peer's name with a button, or a prompt that opens the
// selection when clicked.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SelectableRow(
    bringIntoViewRequester: BringIntoViewRequester,
    label: String,
    selectedPeer: TradeOrderPeer?,
    openSheet: MutableState<Boolean>
) {
    // The requester is attached to the outer Box, so a bringIntoView call on it scrolls the label
    // and row together.
    Box(
        modifier = Modifier.bringIntoViewRequester(bringIntoViewRequester),
        contentAlignment = Alignment.TopStart
    ) {
        Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = label,
                fontSize = 14.sp,
                color = Color(0xFF666666)
            )
            Spacer(modifier = Modifier.height(8.dp))
            // A peer whose user_id is 0 is treated like no peer, so the prompt branch is shown.
            if (selectedPeer != null && selectedPeer.user_id != 0) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Null username gives an empty name. A blank username falls back to the id, so
                    // user_id 42 shows "用户42". Otherwise the username is shown unchanged.
                    val displayName = selectedPeer.username?.let {
                        if (it.isBlank()) "用户${selectedPeer.user_id}" else it
                    } ?: ""
                    // weight(1f) takes the leftover width, pushing the button to the row's end.
                    Text(
                        displayName,
                        modifier = Modifier.weight(1f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF1D232F)
                    )
                    // Setting true when the value is already true is not a change, so repeated
                    // taps do nothing extra.
                    TextButton(onClick = { openSheet.value = true }, content = ComposableSingletonsGenerateOrderScreen.changeLabel)
                }
            } else {
                // clickable comes before padding, so the 8dp vertical padding is part of the tap
                // area.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            openSheet.value = true
                        }
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The prompt appends the label, so label "X" reads "点击选择X".
                    Text(
                        "点击选择${label}",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        color = Green
                    )
                    // The flexible spacer pushes the arrow to the right edge.
                    Spacer(modifier = Modifier.weight(1f))
                    Icon(Icons.Default.KeyboardArrowRight, contentDescription = null, tint = Color.Gray)
                }
            }
        }
    }

}

/*
 * Builds the amount part of the order form: two tabs choose between a deal price and a deposit,
 * followed by price, quantity and quality inputs. Every value is held in state that the caller
 * passes in, so this code only reads and writes it. Each field has its own focus and
 * bring-into-view requesters and shares one FormImeScrollHost. Each field also writes its layout
 * coordinates back into caller-owned state. A separate helper passes the form's bottom coordinates
 * to the same host.
 */
/**
 * Passes the given coordinates unchanged to the host's setFormContentBottomCoords and does nothing
 * else.
 */
private fun reportFormContentBottom(host: FormImeScrollHost, coordinates: LayoutCoordinates) {
    host.formContentBottomCoords = coordinates
}

// Amount type tabs plus the price, quantity and quality fields of the order form.
@Composable
private fun OrderFormContent(
    priceFocus: FocusRequester,
    priceBringIntoView: BringIntoViewRequester,
    host: FormImeScrollHost,
    priceState: MutableState<String>,
    quantityFocus: FocusRequester,
    quantityBringIntoView: BringIntoViewRequester,
    quantityState: MutableState<String>,
    qualityFocus: FocusRequester,
    qualityBringIntoView: BringIntoViewRequester,
    qualityState: MutableState<String>,
    selectedTabState: MutableIntState,
    priceCoordsState: MutableState<LayoutCoordinates?>,
    quantityCoordsState: MutableState<LayoutCoordinates?>,
    qualityCoordsState: MutableState<LayoutCoordinates?>,
) {
    // Property delegation over the passed-in states makes every assignment below write straight
    // into caller-owned state, so the caller sees each edit and tab change.
    var priceText by priceState
    var quantityText by quantityState
    var qualityText by qualityState
    var selectedTab by selectedTabState
    var priceCoords by priceCoordsState
    var quantityCoords by quantityCoordsState
    var qualityCoords by qualityCoordsState

    Text("金额类型", color = Color(0xFF666666), fontSize = 14.sp)
    Spacer(Modifier.height(10.dp))
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color(0xFFF3F4F6)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Index 0 means deal price and 1 means deposit. Each tab takes half the row through
        // weight(1f), and a click only sets the index.
        DeliveryTab(
            "成交价",
            selectedTab == 0,
            Modifier.weight(1f),
            { selectedTab = 0 },
        )
        DeliveryTab(
            "订金",
            selectedTab == 1,
            Modifier.weight(1f),
            { selectedTab = 1 },
        )
    }
    Spacer(Modifier.height(12.dp))
    // Only the label follows the tab. The same priceText is kept, so switching between deal price
    // and deposit keeps the amount already typed.
    val priceLabel = if (selectedTab == 1) "订金（元）" else "成交价（元）"
    // An edit is stored only if it matches the pattern; otherwise the previous text stays. For
    // example, "12.5" and "." are accepted, while "12.345" (three decimals) and an 11-digit
    // integer are rejected.
    OrderField(
        priceLabel,
        priceText,
        KeyboardType.Decimal,
        focusRequester = priceFocus,
        bringIntoViewRequester = priceBringIntoView,
        imeScrollHost = host,
        onPositioned = { priceCoords = it },
        onValueChange = {
            // Up to 10 integer digits and at most 2 decimal places
            if (it.isEmpty() || Regex("^\\d{0,10}(\\.\\d{0,2})?$").matches(it)) priceText = it
        },
    )
    Spacer(Modifier.height(12.dp))
    // Unlike price, quantity edits are stored as typed with no pattern check.
    OrderField(
        "数量（吨）",
        quantityText,
        KeyboardType.Decimal,
        focusRequester = quantityFocus,
        bringIntoViewRequester = quantityBringIntoView,
        imeScrollHost = host,
        onPositioned = { quantityCoords = it },
        onValueChange = { quantityText = it },
    )
    Spacer(Modifier.height(12.dp))
    // Uses a text keyboard and a placeholder listing sample grades, and stores every edit
    // unchanged.
    OrderField(
        "产品质量",
        qualityText,
        KeyboardType.Text,
        placeholder = "如：统货、一级、原包",
        focusRequester = qualityFocus,
        bringIntoViewRequester = qualityBringIntoView,
        imeScrollHost = host,
        onPositioned = { qualityCoords = it },
        onValueChange = { qualityText = it },
    )
}

/*
 * Builds parts of an order-creation screen in Compose: the delivery-method switch with its hint
 * and address row, the product header card, and a helper that stores a picked user. The caller
 * owns all state as MutableState or MutableIntState and passes it in, so these functions only read
 * and write it. In selectedTab, 0 means express delivery and 1 means pickup. Together with
 * owner_is_seller, that tab decides both the hint text and whether the address row appears.
 * Picking a user goes through applyPeer first and only then closes the picker.
 */
/**
 * Tapping a tab only rewrites selectedTab.intValue. Recomposition then recomputes the highlight,
 * the hint and whether the address row shows.
 */
@Composable
private fun DeliveryAndAddressContent(
    data: TradeOrderPrepareData,
    bringAddressIntoView: BringIntoViewRequester,
    selectedTab: MutableIntState,
    onOpenAddressBook: () -> Unit,
    deliveryAddress: MutableState<String>,
) {
    Text("配送方式", color = Color(0xFF666666), fontSize = 14.sp)
    Spacer(Modifier.height(10.dp))
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF3F4F6)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each tab has weight 1f, so the two split the row evenly. The selected flag is compared
        // against the index on every recomposition, so any value other than 0 or 1 leaves neither
        // tab highlighted.
        DeliveryTab(
            text = "快递邮寄",
            active = selectedTab.intValue == 0,
            modifier = Modifier.weight(1f),
        ) { selectedTab.intValue = 0 }
        DeliveryTab(
            text = "自提",
            active = selectedTab.intValue == 1,
            modifier = Modifier.weight(1f),
        ) { selectedTab.intValue = 1 }
    }
    Spacer(Modifier.height(10.dp))
    // The address is entered by the seller for pickup and by the buyer for delivery.
    val showAddressInput =
        if (data.owner_is_seller) {
            selectedTab.intValue == 1
        } else {
            selectedTab.intValue == 0
        }
    // Each of the four role and tab combinations gets its own hint. For example, a buyer on tab 0
    // gets the prompt to fill in the receiving address, which is also the case where
    // showAddressInput is true.
    val deliveryHint =
        when {
            data.owner_is_seller && selectedTab.intValue == 1 -> "自提由您填写地址，买家确认后付款"
            data.owner_is_seller -> "快递由买家确认订单时填写收货地址"
            selectedTab.intValue == 1 -> "自提由卖家确认订单时填写地址"
            else -> "请填写收货地址，卖家确认后您再付款"
        }
    Text(text = deliveryHint, color = Color(0xFF999999), fontSize = 12.sp)
    if (showAddressInput) {
        Spacer(Modifier.height(10.dp))
        // The Box carries the requester passed in, so a bringIntoView call on that same requester
        // can scroll this address row onscreen.
        Box(
            modifier = Modifier
                .bringIntoViewRequester(bringAddressIntoView),
        ) {
            OrderAddressBookRow(deliveryAddress.value, onOpenAddressBook)
        }
    }
}

/**
 * Clears the flag. Here it closes the user picker.
 */
private fun MutableState<Boolean>.hideFlag() {
    value = false
}

/**
 * The receiver int state is passed to applyPeer as its first argument. The chosen search result
 * becomes a TradeOrderPeer whose last field is 0L. The peer is applied before the picker flag is
 * cleared.
 */
private fun MutableIntState.onUserPicked(
    addressOtherPersonName: MutableState<String>,
    addressOtherPersonAvatar: MutableState<String>,
    addressOtherPersonId: MutableState<Long>,
    addressUserPickerOpen: MutableState<Boolean>,
    user: UserSearchResultItem,
) {
    applyPeer(
        this,
        addressOtherPersonName,
        addressOtherPersonAvatar,
        addressOtherPersonId,
        TradeOrderPeer(user.user_id, user.username, user.avatar, 0L),
    )
    addressUserPickerOpen.hideFlag()
}


/*
 * Composable pieces for an order screen. ProductHeader turns a TradeOrderPrepareData into a
 * tappable row of cover, title, quantity and price, and leaves out any line whose text is blank.
 * WhiteCard wraps any content in a rounded white panel. Neither holds state; taps go to the
 * caller's onClick.
 */
// Clickable product header row of the order screen: cover image, title, quantity and price.
@Composable
private fun ProductHeader(data: TradeOrderPrepareData, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        // The result may be null or blank, and then the grey box below stays empty.
        val coverUrl = firstStaticCoverUrl(data.cover_url, null)
        // The fixed 72dp square keeps the row's height and layout the same whether or not a cover
        // is drawn, and the grey fill acts as the placeholder.
        Box(Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF0F0F0)), contentAlignment = Alignment.TopStart) {
            if (!coverUrl.isNullOrBlank()) MediaCover(coverUrl, Modifier.fillMaxSize(), false)
        }
        Spacer(Modifier.width(12.dp))
        // The weight gives the text column all the width left after the image and spacer, so long
        // titles ellipsize instead of pushing past the edge.
        Column(Modifier.weight(1f)) {
            // A blank title falls back to a fixed label so the row never shows an empty heading.
            Text(data.title.ifBlank { "供求信息" }, fontSize = 15.sp, color = Color(0xFF1D232F), maxLines = 2, overflow = TextOverflow.Ellipsis)
            val qtyText = listQuantityText(data.quantity)
            val priceText = formatPrice(data.price_min, data.price_max)
            // The spacer sits inside the condition so a hidden quantity leaves no gap.
            if (qtyText.isNotBlank()) { Spacer(Modifier.height(4.dp)); Text(qtyText, fontSize = 13.sp, color = Color(0xFF888888), maxLines = 1, overflow = TextOverflow.Ellipsis) }
            // The price text comes from both price_min and price_max; as with quantity, the line
            // and its spacer are skipped when it is blank.
            if (priceText.isNotBlank()) { Spacer(Modifier.height(4.dp)); PriceText(priceText, numberFontSize = 16.sp, color = PriceRed, maxLines = 1) }
        }
    }
}

// Full-width white container with rounded corners and inner padding.
@Composable
private fun WhiteCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Clip comes before background so the white fill takes the rounded shape, and padding comes
    // after it so the fill also covers the padded area.
    Column(modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(14.dp)) { content() }
}

/*
 * Renders one labelled, single-line input for the order form: a grey label, a spacer, then a
 * bordered 44dp box holding a BasicTextField. The box registers a bring-into-view requester and
 * records its layout coordinates on every positioning pass, also forwarding them to an optional
 * caller callback. When focus arrives, the latest coordinates and requester go to an optional
 * FormImeScrollHost. When focus leaves, the host is told the field blurred.
 */

@Composable
private fun OrderField(
    label: String,
    value: String,
    keyboardType: KeyboardType,
    placeholder: String = "请输入",
    focusRequester: FocusRequester? = null,
    bringIntoViewRequester: BringIntoViewRequester? = null,
    imeScrollHost: FormImeScrollHost? = null,
    onPositioned: ((LayoutCoordinates) -> Unit)? = null,
    onValueChange: (String) -> Unit,
) {
    // Built for every field so there is always a requester to attach; it is used only when the
    // caller passes none.
    val focusBringRequester = remember { BringIntoViewRequester() }
    val requester = bringIntoViewRequester ?: focusBringRequester
    var focused by remember { mutableStateOf(false) }
    // Holds the last positioned coordinates; stays null until the first layout pass, so a focus
    // before that hands the host null coordinates.
    var coordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Keyed on onPositioned so a new caller callback produces a new lambda instead of calling the
    // stale one.
    val handlePositioned = remember(onPositioned) {
        { coords: LayoutCoordinates ->
            coordinates = coords
            onPositioned?.invoke(coords)
        }
    }
    Text(label, color = Color(0xFF666666), fontSize = 14.sp)
    Spacer(Modifier.height(6.dp))
    Box(
        Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(requester)
            .onGloballyPositioned { handlePositioned(it) }
            .height(44.dp)
            .border(1.dp, Line, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .switchImeKeyboardType(keyboardType)
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .onFocusChanged { state ->
                    // Notify the scroll host only on focus transitions, not on every focus event
                    if (state.isFocused && !focused) {
                        if (imeScrollHost != null) {
                            imeScrollHost.onFieldFocused(
                                requester = requester,
                                fieldCoords = coordinates,
                            )
                        }
                    } else if (!state.isFocused && focused) {
                        if (imeScrollHost != null) {
                            imeScrollHost.markBlurred()
                        }
                    }
                    // Must run after the comparisons above; updating first would make every event
                    // look like no change, and the host would never be notified.
                    focused = state.isFocused
                },
            textStyle = TextStyle(color = Color(0xFF1D232F), fontSize = 15.sp),
            singleLine = true,
            cursorBrush = SolidColor(Green),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = if (keyboardType == KeyboardType.Decimal) ImeAction.Next else ImeAction.Done,
            ),
            decorationBox = { inner ->
                if (value.isEmpty()) Text(placeholder, color = Color(0xFF9CA1AB), fontSize = 15.sp)
                inner()
            },
        )
    }
}

/*
 * Builds two private pieces of an order form: a labeled single-line input field and a selectable
 * delivery tab. The field takes its text from the caller, sends edits and focus changes back, and
 * attaches the caller's focus and bring-into-view requesters so the caller can move focus and
 * scroll it into view. The tab only draws an active or inactive look and forwards taps.
 */
/**
 * Clickable comes first, so the whole outer box takes taps; the 4dp padding before clip and
 * background insets the white highlight, and the 10dp padding inside it sets the tab height.
 */
@Composable private fun DeliveryTab(text: String, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(modifier.clickable(onClick = onClick).padding(4.dp).clip(RoundedCornerShape(6.dp))
        .background(if (active) Color.White else Color.Transparent)
        .padding(vertical = 10.dp), Alignment.Center) {
        // Active tabs use green semibold text, inactive ones grey normal text.
        Text(text, color = if (active) Green else Color(0xFF666666), fontSize = 14.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/*
 * Holds the state helpers for an order-creation form. Factories create Compose state with starting
 * values: empty text, zero ids and counts, page index 1. Getters and setters read or write
 * `.value` on holders that the caller owns and passes in. `locateOrderField` moves the user to one
 * form field on the caller's coroutine scope. `applyPeer` copies a peer into four separate
 * holders. The idempotency key is created lazily and then reused for as long as its holder lives.
 */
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

private fun setIdempotencyKey(state: MutableState<String?>, value: String) {
    state.value = value
}

// Returns the stored key, creating and storing a new one on first use.
private fun sessionIdempotencyKey(state: MutableState<String?>): String =
    getIdempotencyKey(state) ?: createClientRequestId().also { setIdempotencyKey(state, it) }

private fun getAddressText(state: MutableState<String>): String = state.value

private fun getPrepareData(state: MutableState<TradeOrderPrepareData?>): TradeOrderPrepareData? =
    state.value

private fun isPageLoading(state: MutableState<Boolean>): Boolean = state.value

private fun deliveryMode(state: MutableIntState): Int = state.intValue

private fun addressId(state: MutableState<Long>): Long = state.value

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

private fun setPeerUserId(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun createPeerUsernameState(): MutableState<String> =
    mutableStateOf("")

private fun getPeerUsername(state: MutableState<String>): String = state.value

private fun setPeerUsername(state: MutableState<String>, value: String) {
    state.value = value
}

private fun createPeerAvatarState(): MutableState<String> =
    mutableStateOf("")

private fun getPeerAvatar(state: MutableState<String>): String = state.value

private fun setPeerAvatar(state: MutableState<String>, value: String) {
    state.value = value
}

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
    scrollState: ScrollState,
    peerRequester: BringIntoViewRequester,
    host: FormImeScrollHost,
    priceRequester: BringIntoViewRequester,
    keyboardController: SoftwareKeyboardController?,
    quantityRequester: BringIntoViewRequester,
    qualityRequester: BringIntoViewRequester,
    addressRequester: BringIntoViewRequester,
    onPickAddress: () -> Unit,
    showUserSearchDialog: MutableState<Boolean>,
    priceFieldCoords: MutableState<LayoutCoordinates?>,
    priceFocus: FocusRequester,
    quantityFieldCoords: MutableState<LayoutCoordinates?>,
    quantityFocus: FocusRequester,
    qualityFieldCoords: MutableState<LayoutCoordinates?>,
    qualityFocus: FocusRequester,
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
                if (scrollState.value > 0) {
                    scrollState.animateScrollBy(-scrollState.value.toFloat())
                }
                // The peer row is brought into view only after the scroll-to-top has finished,
                // because `animateScrollBy` suspends until it is done.
                peerRequester.bringIntoView()
                // Writing true into `showUserSearchDialog` opens the user search for choosing a
                // peer.
                setPickerVisible(showUserSearchDialog, true)
            }
            OrderFieldTarget.PRICE -> {
                // The host gets the field's requester and its last known coordinates, which may be
                // null.
                host.onFieldFocused(
                    requester = priceRequester,
                    fieldCoords = getPriceFieldCoords(priceFieldCoords),
                )
                // Focus is requested only after this second wait, once the host has been asked to
                // scroll.
                delay(280)
                // Any failure from `requestFocus` is swallowed, so the keyboard call below still
                // runs.
                runCatching { priceFocus.requestFocus() }
                // With no keyboard controller, nothing is shown, but the focus request still
                // stands.
                keyboardController?.show()
            }
            OrderFieldTarget.QUANTITY -> {
                host.onFieldFocused(
                    requester = quantityRequester,
                    fieldCoords = getQuantityFieldCoords(quantityFieldCoords),
                )
                delay(280)
                // This is the same sequence as for the price field, using the quantity field's
                // requester and coordinates.
                runCatching { quantityFocus.requestFocus() }
                keyboardController?.show()
            }
            OrderFieldTarget.QUALITY -> {
                host.onFieldFocused(
                    requester = qualityRequester,
                    fieldCoords = getQualityFieldCoords(qualityFieldCoords),
                )
                delay(280)
                // This is the same sequence again, for the quality field.
                runCatching { qualityFocus.requestFocus() }
                keyboardController?.show()
            }
            OrderFieldTarget.ADDRESS -> {
                // The address target only asks the host to scroll; it never requests focus or
                // shows the keyboard.
                host.requestScroll(requester = addressRequester)
                delay(280)
                // The address row is brought into view once more after the wait, and then the
                // address picker opens through `onPickAddress`.
                addressRequester.bringIntoView()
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

/*
 * Submits a trade order built from the create-order form states and reports the result through
 * toasts and callbacks. A seller is checked for a settlement payee first, then the body is sent
 * with a session idempotency key. Every path ends with submitting set to false.
 */
private suspend fun createOrderAction(
    prepare: TradeOrderPrepareData,
    onPayee: () -> Unit,
    payeeRepo: PayeeRepository,
    submitting: MutableState<Boolean>,
    repo: OrderRepository,
    infoId: Int,
    conversationId: Long,
    selected: TradeOrderPeer,
    priceVal: Double?,
    qtyVal: Double?,
    idempotencyKey: MutableState<String?>,
    priceType: MutableIntState,
    quality: MutableState<String>,
    delivery: MutableIntState,
    address: MutableState<String>,
    needAddressNow: Boolean,
    addressId: MutableState<Long>,
    onCreated: (Long, Long) -> Unit,
) {
    if (prepare.owner_is_seller) {
        // A failed payee lookup yields null and does not block the order; only a successful list
        // without a settle payee stops it.
        val payees = runCatching { payeeRepo.list() }.getOrNull()
        if (payees != null && !payees.hasSettlePayee()) {
            AppToast.show("请先绑定微信或支付宝收款账户后再下单")
            onPayee()
            submitting.value = false
            return
        }
    }
    runCatching {
        // The key stays in idempotencyKey and is cleared only on success, so a retry after a
        // failure reuses the same key.
        val key = sessionIdempotencyKey(idempotencyKey)
        // A positive conversationId from the screen wins, else the selected peer's conversation;
        // onCreated repeats this choice.
        val cid = if (conversationId > 0L) conversationId else selected.conversation_id
        repo.create(
            TradeOrderCreateBody(
                info_id = infoId,
                conversation_id = cid,
                peer_user_id = selected.user_id,
                price_type = priceType.intValue,
                price = priceVal!!,
                quantity = qtyVal!!,
                quality = quality.value.trim(),
                delivery_type = delivery.intValue,
                address = address.value.trim().takeIf { needAddressNow && it.isNotEmpty() },
                address_id = addressId.value.takeIf { needAddressNow && it > 0 } ?: 0L,
            ),
            idempotencyKey = key,
        )
    }.onSuccess { created ->
        idempotencyKey.value = null
        AppToast.show("订单已发送给对方")
        onCreated(created.order_id, if (conversationId > 0L) conversationId else selected.conversation_id)
    }.onFailure { e ->
        val ex = e as? HttpException
        // Non-HTTP errors pass through unchanged; HTTP errors become API exceptions for
        // friendlyError and the payee check.
        val friendly = ex?.toApiException("生成订单失败") ?: e
        AppToast.show(repo.friendlyError(friendly, "生成订单失败"))
        if (friendly.isPayeeRequired() && prepare.owner_is_seller) {
            onPayee()
        }
    }
    submitting.value = false
}
