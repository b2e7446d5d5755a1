/*
 * Saves the company form in one of two ways: a new company goes through saveNewCompany and an edit
 * goes through saveCompanyEdit. Success shows a matching toast and then calls onSaved. On failure,
 * a toast shows the mapped error text. The error message is also checked against
 * companyFormValidationTarget, and a field target found there is handed to
 * companyFormScreenLocateCompanyFormField.
 * Almost all the parameters are handles that this function only passes along unchanged: requesters
 * for bringing the name, type and address fields into view, stored layout coordinates, focus,
 * keyboard and IME scroll host, the option sheet state, and the location picker and permission
 * callbacks.
 */
package com.telrelia.app.ui.company

import android.content.Context
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.FormImeScrollHost
import kotlinx.coroutines.CoroutineScope

/**
 * This is a suspend function because both save calls suspend. The separate scope is passed on for
 * any follow-up work that companyFormScreenLocateCompanyFormField launches.
 */
internal suspend fun saveCompanyForm(
    addCompany: Boolean,
    vm: CompanyFormViewModel,
    onSaved: () -> Unit,
    scope: CoroutineScope,
    companyNameBringIntoView: BringIntoViewRequester,
    keyboardController: SoftwareKeyboardController?,
    companyTypeBringIntoView: BringIntoViewRequester,
    addressBringIntoView: BringIntoViewRequester,
    companyNameFieldCoords: MutableState<LayoutCoordinates?>,
    imeHost: FormImeScrollHost,
    companyNameFocusRequester: FocusRequester,
    companyTypeFieldCoords: MutableState<LayoutCoordinates?>,
    uiState: State<CompanyFormUiState>,
    optionKind: MutableState<String?>,
    addressFieldCoords: MutableState<LayoutCoordinates?>,
    context: Context,
    openLocationPicker: () -> Unit,
    requestLocationPermission: () -> Unit,
    pendingLocationGrantAction: MutableState<(() -> Unit)?>,
) {
    // For example, addCompany = true calls saveNewCompany, and false calls saveCompanyEdit on the
    // existing record.
    val result = if (addCompany) vm.saveNewCompany() else vm.saveCompanyEdit()
    result.onSuccess {
        // A new company is reported as submitted and waiting for review, while an edit is reported
        // as saved.
        AppToast.show(if (addCompany) "企业已提交，等待审核" else "企业信息已保存")
        onSaved()
    }
    // Only one of the onSuccess and onFailure blocks runs for a given Result.
    result.onFailure { error ->
        AppToast.show(mapHttpFailureMessage(error, "保存失败"))
        // A null message is passed as empty text. When no target comes back, the user sees only
        // the toast.
        companyFormValidationTarget(error.message.orEmpty())?.let { target ->
            companyFormScreenLocateCompanyFormField(
                coroutineScope = scope,
                companyNameBringIntoView = companyNameBringIntoView,
                keyboardController = keyboardController,
                companyTypeBringIntoView = companyTypeBringIntoView,
                addressBringIntoView = addressBringIntoView,
                companyNameFieldCoords = companyNameFieldCoords,
                imeHost = imeHost,
                companyNameFocusRequester = companyNameFocusRequester,
                companyTypeFieldCoords = companyTypeFieldCoords,
                state = uiState,
                openedOptionField = optionKind,
                addressFieldCoords = addressFieldCoords,
                context = context,
                onOpenMapLocationPicker = openLocationPicker,
                requestLocationPermission = requestLocationPermission,
                pendingLocationGrantAction = pendingLocationGrantAction,
                target = target,
            )
        }
    }
}
