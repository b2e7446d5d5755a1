/*
 * Backs a company add/edit form screen with small helpers: one-line getters and setters over
 * Compose state holders, callbacks for the address dialogs and the location permission flow, and a
 * routine that scrolls to a chosen field and then acts on it. Several helpers share
 * pendingLocationGrantAction, which holds the action to run once location permission is granted.
 * The address-click path stores the map picker there before asking for permission. Two
 * permission-result handlers then take that value and clear it: one runs it, the other asks for
 * permission again. Field locating scrolls first and waits before focusing, so the field is placed
 * before the keyboard or picker opens.
 */
package com.telrelia.app.ui.company

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.location.formatCompanyAddress
import com.telrelia.app.ui.location.hasLocationPermission
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each of these one-line helpers only reads or writes .value on the holder it is given, so the
 * snapshot read or write happens at the call site.
 */
private fun companyFormScreenLambda2(state: MutableState<String>): String = (state.value)

private fun companyFormScreenLambda5(state: MutableState<Boolean>): Boolean = (state.value)

private fun companyFormScreenLambda6(state: MutableState<Boolean>, boolean: Boolean) {
    state.value = boolean
}

private fun companyFormScreenLambda8(state: MutableState<Uri?>): Uri? = (state.value)

private fun companyFormScreenLambda11(state: MutableState<String?>): String? = (state.value)

private fun companyFormScreenLambda14(state: MutableState<String?>): String? = (state.value)

private fun companyFormScreenLambda17(state: MutableState<CategoryKind?>): CategoryKind? = (state.value)

private fun companyFormScreenLambda20(state: MutableState<Boolean>): Boolean = (state.value)

private fun companyFormScreenLambda21(state: MutableState<Boolean>, boolean: Boolean) {
    state.value = boolean
}

private fun companyFormScreenLambda23(state: MutableState<Int>): Int = (state.value)

private fun companyFormScreenLambda24(state: MutableState<Int>, int: Int) {
    state.value = int
}

private fun companyFormScreenLambda26(state: MutableState<Boolean>): Boolean = (state.value)

fun companyFormScreenLambda27(state: MutableState<Boolean>, boolean: Boolean) {
    state.value = boolean
}

private fun companyFormScreenLambda29(state: MutableState<Boolean>): Boolean = (state.value)

private fun companyFormScreenLambda30(state: MutableState<Boolean>, boolean: Boolean) {
    state.value = boolean
}

private fun companyFormScreenLambda32(state: MutableState<String>): String = (state.value)

private fun companyFormScreenLambda35(state: MutableState<Boolean>): Boolean = (state.value)

private fun companyFormScreenLambda36(state: MutableState<Boolean>, boolean: Boolean) {
    state.value = boolean
}

private fun companyFormScreenLambda38(state: MutableState<(() -> Unit)?>): (() -> Unit)? = (state.value)

fun companyFormScreenLambda41Lambda40(
  coroutineScope: CoroutineScope,
  showManualAddressDialog: MutableState<Boolean>,
  focusManager: FocusManager,
  keyboardController: SoftwareKeyboardController?,
) {
    // The dialog flag is set to false at once, and the follow-up dismissal work runs later in a
    // coroutine on the given scope.
    companyFormScreenLambda30(showManualAddressDialog, false)
    coroutineScope.launch {
        companyFormScreenDismissManualAddressDialog111(focusManager, keyboardController)
    }
}

fun companyFormScreenLambda45Lambda44(
  onNavigateToCompanyLocation: (Double, Double) -> Unit,
  state: State<CompanyFormUiState>,
) {
    // Passes the latitude and longitude of the current UI state, read at the moment the callback
    // fires.
    onNavigateToCompanyLocation(companyFormScreenLambda0(state).latitude,
    companyFormScreenLambda0(state).longitude)
}

fun companyFormScreenLambda47Lambda46(
  state: State<CompanyFormUiState>,
  addressDetail: MutableState<String>,
  showAddressConfirm: MutableState<Boolean>,
) {
    // Builds the detail text from the address plus province, city and district, capped at 120
    // characters; a 150-character formatted result keeps only its first 120.
    companyFormScreenLambda33(addressDetail,
        formatCompanyAddress(companyFormScreenLambda0(state).address, listOf(
        companyFormScreenLambda0(state).province, companyFormScreenLambda0(state).city,
        companyFormScreenLambda0(state).district
        )).take(120)
    )
    // Opens the confirmation only after the detail text has been filled in, so it shows the new
    // value.
    companyFormScreenLambda30(showAddressConfirm, true)
}

fun companyFormScreenLambda49Lambda48(
  requestLocationPermission: () -> Unit,
  pendingLocationGrantAction: MutableState<(() -> Unit)?>,
) {
    // Checks for a pending action before clearing it, because the check decides whether permission
    // is requested again.
    val hadPending = (companyFormScreenLambda38(pendingLocationGrantAction)) != null
    // Hands null to companyFormScreenLambda39 whether or not an action was pending.
    companyFormScreenLambda39(pendingLocationGrantAction, null)
    // With nothing pending, no new permission request is made.
    if (hadPending) {
        requestLocationPermission()
    }
}

fun companyFormScreenLambda51Lambda50(pendingLocationGrantAction: MutableState<(() -> Unit)?>) {
    // Takes the action first, then clears, then invokes, so an action that stores a new pending
    // action is not wiped afterwards; a null action does nothing.
    val action = (companyFormScreenLambda38(pendingLocationGrantAction))
    companyFormScreenLambda39(pendingLocationGrantAction, null)
    action?.invoke()
}

private fun companyFormScreenOnAddressClick(
  context: Context,
  onOpenMapLocationPicker: () -> Unit,
  requestLocationPermission: () -> Unit,
  state: State<CompanyFormUiState>,
  pendingLocationGrantAction: MutableState<(() -> Unit)?>,
) {
    // While the form is still loading, this shows a toast and returns without opening the picker
    // or asking for permission.
    if (companyFormScreenLambda0(state).loading) {
        AppToast.show("资料加载中，请稍候")
        return
    }
    // With permission already granted, the picker opens right away and pendingLocationGrantAction
    // is left unchanged.
    if (hasLocationPermission(context)) {
        onOpenMapLocationPicker()
    } else {
        // The picker is stored as the pending action before the request, so a grant result can
        // find and run it.
        companyFormScreenLambda39(pendingLocationGrantAction, onOpenMapLocationPicker)
        requestLocationPermission()
    }
}

private fun companyFormScreenLambda59(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = (state.value)

private fun companyFormScreenLambda62(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = (state.value)

private fun companyFormScreenLambda65(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = (state.value)

private fun companyFormScreenLambda68(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = (state.value)

private fun companyFormScreenRequestScrollField(
  imeHost: FormImeScrollHost,
  bringIntoViewRequester: BringIntoViewRequester,
  layoutCoordinates: () -> LayoutCoordinates?,
) {
    // Coordinates are passed as a lambda, so the host reads the field's latest layout when it
    // scrolls, not the layout at call time; a null result means the field has not been laid out
    // yet.
    imeHost.onFieldFocusedAlignTop(coordinates = layoutCoordinates,
        target = bringIntoViewRequester,
    )
}

// Scrolls the target field into view, then focuses it, opens its options or starts the address flow.
fun companyFormScreenLocateCompanyFormField(
  coroutineScope: CoroutineScope,
  companyNameBringIntoView: BringIntoViewRequester,
  keyboardController: SoftwareKeyboardController?,
  companyTypeBringIntoView: BringIntoViewRequester,
  addressBringIntoView: BringIntoViewRequester,
  companyNameFieldCoords: MutableState<LayoutCoordinates?>,
  imeHost: FormImeScrollHost,
  companyNameFocusRequester: FocusRequester,
  companyTypeFieldCoords: MutableState<LayoutCoordinates?>,
  state: State<CompanyFormUiState>,
  openedOptionField: MutableState<String>,
  addressFieldCoords: MutableState<LayoutCoordinates?>,
  context: Context,
  onOpenMapLocationPicker: () -> Unit,
  requestLocationPermission: () -> Unit,
  pendingLocationGrantAction: MutableState<(() -> Unit)?>,
  target: CompanyFormFieldTarget,
) {
    // Timing: the scroll request starts 120 ms after the call, and the follow-up action runs 280
    // ms after that, 400 ms in all.
    coroutineScope.launch {
        delay(120)
        when (target) {
            CompanyFormFieldTarget.COMPANY_NAME -> companyFormScreenRequestScrollField(imeHost = imeHost,
                bringIntoViewRequester = companyNameBringIntoView,
                layoutCoordinates = { companyFormScreenLambda62(companyNameFieldCoords) }
                )
            CompanyFormFieldTarget.COMPANY_TYPE -> companyFormScreenRequestScrollField(imeHost = imeHost,
                bringIntoViewRequester = companyTypeBringIntoView,
                layoutCoordinates = { companyFormScreenLambda65(companyTypeFieldCoords) }
                )
            CompanyFormFieldTarget.ADDRESS -> companyFormScreenRequestScrollField(imeHost = imeHost,
                bringIntoViewRequester = addressBringIntoView,
                layoutCoordinates = { companyFormScreenLambda68(addressFieldCoords) }
                )
        }
        delay(280)
        when (target) {
            CompanyFormFieldTarget.COMPANY_NAME -> {
                // requestFocus can throw when the requester is not attached to a composed node;
                // runCatching drops that failure, and the keyboard is still asked to show.
                runCatching { companyNameFocusRequester.requestFocus() }
                keyboardController?.show()
            }
            // The options are opened only when there are type options to show; with an empty list
            // nothing happens after the scroll.
            CompanyFormFieldTarget.COMPANY_TYPE -> if
                    (companyFormScreenLambda0(state).companyTypeOptions.isNotEmpty()) {
                companyFormScreenLambda3(openedOptionField, "company_type")
            }
            // Uses the same path as tapping the address field, so the loading check and the
            // permission request also apply here.
            CompanyFormFieldTarget.ADDRESS -> companyFormScreenOnAddressClick(context = context,
                onOpenMapLocationPicker = onOpenMapLocationPicker,
                requestLocationPermission = requestLocationPermission,
                state = state, pendingLocationGrantAction = pendingLocationGrantAction,
                )
        }
    }
}

@Composable
fun companyFormScreenLambda72(
  isAdd: Boolean,
  onBack: () -> Unit,
) {
    // The title depends on isAdd, and the navigation icon passes onBack to
    // companyFormScreenLambda72Lambda71.
    TopAppBar(title = { Text(text = if (isAdd) "添加企业" else "编辑企业") }, navigationIcon = { companyFormScreenLambda72Lambda71(onBack) })
}
