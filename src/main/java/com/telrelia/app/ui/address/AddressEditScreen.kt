/*
 * The form for adding a shipping address (addressId 0) or editing one (addressId > 0): receiver,
 * phone, region, detail line and the default flag, all held by AddressEditViewModel. The region
 * comes from the map location picker: the row opens it through onLocationPick, and the picked
 * point comes back through selectedState (LocationPickerResultKeys) and fills region, detail and
 * coordinates. Save runs SaveAddressAction, which toasts the first invalid field and scrolls to it
 * through locateAddressField; a saved address goes to onPicked before the screen leaves. In edit
 * mode the address can also be deleted after a confirmation.
 */
package com.telrelia.app.ui.address

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.data.api.UserAddressData
import com.telrelia.app.ui.components.AppConfirmDialog
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.components.ListErrorStatusText
import com.telrelia.app.ui.components.MineSubPageTopBar
import com.telrelia.app.ui.components.rememberFormImeScroll
import com.telrelia.app.ui.location.LocationPickerResultKeys
import com.telrelia.app.ui.location.buildRegionLabel
import com.telrelia.app.ui.location.hasLocationPermission
import com.telrelia.app.ui.location.rememberLocationPermissionRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val EditPageBg = Color(0xFFF5F6F8)
private val EditThemeGreen = Color(0xFF11B658)
private val EditHintColor = Color(0xFFBBBBBB)

/**
 * onLocationPick gets the form's coordinates, or nulls when it has none yet; onPicked gets the
 * saved address before onBack leaves the screen.
 */
@Composable
fun AddressEditScreen(
    addressId: Long,
    selectedState: SavedStateHandle? = null,
    onBack: () -> Unit,
    onLocationPick: (Double?, Double?) -> Unit,
    onPicked: (UserAddressData) -> Unit = {},
    vm: AddressEditViewModel = viewModel(
        key = "address-edit-$addressId",
        factory = AddressEditViewModel.Factory(addressId),
    ),
) {
    val uiState = vm.state.collectAsState()
    val state by uiState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val scrollState = rememberScrollState()
    val imeScroll = rememberFormImeScroll(scrollState)
    val imeHost = imeScroll.host
    val nameBringIntoView = remember { BringIntoViewRequester() }
    val phoneBringIntoView = remember { BringIntoViewRequester() }
    val regionBringIntoView = remember { BringIntoViewRequester() }
    val detailBringIntoView = remember { BringIntoViewRequester() }
    val nameFocusRequester = remember { FocusRequester() }
    val phoneFocusRequester = remember { FocusRequester() }
    val detailFocusRequester = remember { FocusRequester() }
    val nameFieldCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val phoneFieldCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val detailFieldCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }

    // A NaN coordinate (no point yet) reaches the caller as null, so the picker opens without a
    // starting point.
    val onPickLocation: (Double, Double) -> Unit = remember(onLocationPick) {
        { lat, lng -> onLocationPick(lat.takeIf { it.isFinite() }, lng.takeIf { it.isFinite() }) }
    }
    // The picker also works without the permission (it then starts from its default center), so
    // either answer opens it.
    val openPickerAfterPermission: () -> Unit = remember(onPickLocation) {
        { onPickLocation(uiState.value.latitude ?: Double.NaN, uiState.value.longitude ?: Double.NaN) }
    }
    val requestLocate = rememberLocationPermissionRunner(
        onDenied = openPickerAfterPermission,
        onGranted = openPickerAfterPermission,
    )
    val openRegion = remember(context, onPickLocation, requestLocate) {
        OpenRegionPickerReference(context, onPickLocation, requestLocate, uiState)
    }

    // Only true values of READY reach the collector, which consumes the pick and lowers READY, so
    // a pick is applied once even when this effect starts again.
    LaunchedEffect(selectedState) {
        val handle = selectedState ?: return@LaunchedEffect
        FilteredFlow(handle.getStateFlow(LocationPickerResultKeys.READY, false))
            .collect(PickedLocationCollector(handle, vm))
    }

    val save = SaveAddressAction(
        vm, onPicked, onBack, scope, imeHost, nameBringIntoView, keyboardController, phoneBringIntoView,
        regionBringIntoView, detailBringIntoView, nameFieldCoords, nameFocusRequester, phoneFieldCoords,
        phoneFocusRequester, context, onPickLocation, requestLocate, uiState, detailFieldCoords,
        detailFocusRequester,
    )

    if (confirmDelete) {
        AppConfirmDialog(
            title = "删除该地址？",
            message = "删除后不可恢复，确定删除吗？",
            confirmEnabled = !deleting,
            onConfirm = {
                if (deleting) return@AppConfirmDialog
                deleting = true
                scope.launch {
                    DeleteAddressAction(vm, onBack).execute()
                    deleting = false
                    confirmDelete = false
                }
            },
            onDismiss = { if (!deleting) confirmDelete = false },
        )
    }

    Scaffold(
        topBar = { MineSubPageTopBar(title = if (vm.editing) "编辑地址" else "新增地址", onBack = onBack) },
        bottomBar = {
            if (!state.loading && state.error == null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars))
                        .onGloballyPositioned { imeHost.submitBarCoords = it }
                        .padding(16.dp),
                ) {
                    Button(
                        onClick = { scope.launch { save.execute() } },
                        enabled = !state.saving,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp),
                        shape = RoundedCornerShape(999.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = EditThemeGreen),
                    ) {
                        if (state.saving) {
                            CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Text("保存", fontSize = 16.sp)
                        }
                    }
                    if (vm.editing) {
                        TextButton(
                            onClick = { confirmDelete = true },
                            enabled = !state.saving,
                            modifier = Modifier.fillMaxWidth(),
                            content = deleteAddressLabel,
                        )
                    }
                }
            }
        },
        containerColor = EditPageBg,
    ) { pad ->
        if (state.loading) {
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Scaffold
        }
        state.error?.let { error ->
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                ListErrorStatusText(message = error)
            }
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .onGloballyPositioned { imeHost.viewportCoords = it }
                .verticalScroll(scrollState)
                .padding(12.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                AddressTextRow(
                    label = "收货人",
                    value = state.receiverName,
                    onValueChange = remember(vm) { UpdateNameReference(vm) },
                    placeholder = "请填写收货人姓名",
                    imeHost = imeHost,
                    bringIntoView = nameBringIntoView,
                    focusRequester = nameFocusRequester,
                    coords = nameFieldCoords,
                )
                AddressTextRow(
                    label = "手机号",
                    value = state.phone,
                    onValueChange = remember(vm) { UpdatePhoneReference(vm) },
                    placeholder = "请填写收货人手机号",
                    imeHost = imeHost,
                    bringIntoView = phoneBringIntoView,
                    focusRequester = phoneFocusRequester,
                    coords = phoneFieldCoords,
                    keyboardType = KeyboardType.Phone,
                )
                val region = buildRegionLabel(listOf(state.province, state.city, state.district))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .bringIntoViewRequester(regionBringIntoView)
                        .clickable(enabled = !state.saving, onClick = openRegion)
                        .padding(vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("所在地区", modifier = Modifier.width(72.dp), fontSize = 15.sp, color = Color(0xFF1D232F))
                    Text(
                        text = region.ifBlank { "点击选择地图位置" },
                        modifier = Modifier.weight(1f),
                        fontSize = 15.sp,
                        color = if (region.isBlank()) EditHintColor else Color(0xFF1D232F),
                    )
                    Text(">", fontSize = 16.sp, color = EditHintColor)
                }
                AddressTextRow(
                    label = "详细地址",
                    value = state.detailAddress,
                    onValueChange = remember(vm) { UpdateDetailReference(vm) },
                    placeholder = "街道、楼牌号等",
                    imeHost = imeHost,
                    bringIntoView = detailBringIntoView,
                    focusRequester = detailFocusRequester,
                    coords = detailFieldCoords,
                    singleLine = false,
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("设为默认地址", modifier = Modifier.weight(1f), fontSize = 15.sp, color = Color(0xFF1D232F))
                Switch(
                    checked = state.isDefault,
                    onCheckedChange = remember(vm) { UpdateDefaultReference(vm) },
                    colors = SwitchDefaults.colors(checkedTrackColor = EditThemeGreen),
                )
            }
            Spacer(
                modifier = Modifier
                    .height(0.dp)
                    .onGloballyPositioned { imeHost.formContentBottomCoords = it },
            )
            Spacer(Modifier.height(imeScroll.bottomSpacer))
        }
    }
}

/** A labelled text field that reports its focus and layout to the form's IME scroll host. */
@Composable
private fun AddressTextRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    imeHost: FormImeScrollHost,
    bringIntoView: BringIntoViewRequester,
    focusRequester: FocusRequester,
    coords: MutableState<LayoutCoordinates?>,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(72.dp), fontSize = 15.sp, color = Color(0xFF1D232F))
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .bringIntoViewRequester(bringIntoView)
                .onGloballyPositioned { coords.value = it }
                .focusRequester(focusRequester)
                .onFocusChanged { focus ->
                    if (focus.isFocused) {
                        imeHost.onFieldFocused(bringIntoView, fieldCoords = coords.value)
                    } else {
                        imeHost.markBlurred()
                    }
                },
            placeholder = { Text(placeholder, color = EditHintColor, fontSize = 15.sp) },
            singleLine = singleLine,
            minLines = if (singleLine) 1 else 2,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        )
    }
}

/**
 * Maps a save error to its form field by the field's words in the text; null means the error
 * belongs to no field and is only toasted.
 */
internal fun addressValidationTarget(message: String): AddressEditFieldTarget? = when {
    "姓名" in message -> AddressEditFieldTarget.NAME
    "手机号" in message -> AddressEditFieldTarget.PHONE
    "地区" in message -> AddressEditFieldTarget.REGION
    "详细地址" in message -> AddressEditFieldTarget.DETAIL
    else -> null
}

/**
 * Opens the map location picker from the region row. Without the location permission it asks for
 * it first, and requestLocate opens the picker with the answer. The form's coordinates go along,
 * NaN when it has none yet.
 */
internal fun openRegionPicker(
    context: Context,
    onPickLocation: (Double, Double) -> Unit,
    requestLocate: () -> Unit,
    state: State<AddressEditUiState>,
) {
    if (!hasLocationPermission(context)) {
        requestLocate()
        return
    }
    val s = state.value
    onPickLocation(s.latitude ?: Double.NaN, s.longitude ?: Double.NaN)
}

// Scrolls to the rejected field, then focuses it and opens the keyboard, or opens the map picker
// for the region.
internal fun locateAddressField(
    scope: CoroutineScope,
    imeHost: FormImeScrollHost,
    nameBringIntoView: BringIntoViewRequester,
    keyboardController: SoftwareKeyboardController?,
    phoneBringIntoView: BringIntoViewRequester,
    regionBringIntoView: BringIntoViewRequester,
    detailBringIntoView: BringIntoViewRequester,
    nameFieldCoords: MutableState<LayoutCoordinates?>,
    nameFocusRequester: FocusRequester,
    phoneFieldCoords: MutableState<LayoutCoordinates?>,
    phoneFocusRequester: FocusRequester,
    context: Context,
    onPickLocation: (Double, Double) -> Unit,
    requestLocate: () -> Unit,
    state: State<AddressEditUiState>,
    detailFieldCoords: MutableState<LayoutCoordinates?>,
    detailFocusRequester: FocusRequester,
    target: AddressEditFieldTarget,
) {
    // The 120 ms wait lets the toast frame settle; focus follows 280 ms after the scroll request.
    scope.launch {
        delay(120)
        when (target) {
            AddressEditFieldTarget.NAME -> imeHost.onFieldFocused(nameBringIntoView, fieldCoords = nameFieldCoords.value)
            AddressEditFieldTarget.PHONE -> imeHost.onFieldFocused(phoneBringIntoView, fieldCoords = phoneFieldCoords.value)
            AddressEditFieldTarget.REGION -> imeHost.requestScroll(requester = regionBringIntoView)
            AddressEditFieldTarget.DETAIL -> imeHost.onFieldFocused(detailBringIntoView, fieldCoords = detailFieldCoords.value)
        }
        delay(280)
        when (target) {
            AddressEditFieldTarget.NAME -> runCatching { nameFocusRequester.requestFocus() }
            AddressEditFieldTarget.PHONE -> runCatching { phoneFocusRequester.requestFocus() }
            AddressEditFieldTarget.DETAIL -> runCatching { detailFocusRequester.requestFocus() }
            AddressEditFieldTarget.REGION -> {
                // The region row takes no text, so it is shown and the picker opens instead.
                regionBringIntoView.bringIntoView()
                openRegionPicker(context, onPickLocation, requestLocate, state)
                return@launch
            }
        }
        keyboardController?.show()
    }
}
