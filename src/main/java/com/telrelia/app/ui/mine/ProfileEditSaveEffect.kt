/*
 * Saves the profile through the view model and acts on the result. Success shows a
 * toast and runs onSaved. Failure shows a mapped error toast and, when the error names a field,
 * passes every scroll, focus and keyboard helper to locateProfileEditField to bring that field
 * into view.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.FormImeScrollHost
import kotlinx.coroutines.CoroutineScope

internal suspend fun saveProfile(
    model: ProfileEditViewModel,
    onSaved: () -> Unit,
    scope: CoroutineScope,
    usernameBringIntoView: BringIntoViewRequester,
    keyboardController: SoftwareKeyboardController?,
    realnameBringIntoView: BringIntoViewRequester,
    usernameFieldCoords: MutableState<LayoutCoordinates?>,
    imeHost: FormImeScrollHost,
    usernameFocusRequester: FocusRequester,
    realnameFieldCoords: MutableState<LayoutCoordinates?>,
    realnameFocusRequester: FocusRequester,
) {
    // The focus and layout parameters are used only on the failure path.
    model.save()
        .onSuccess {
            AppToast.show("保存成功"); onSaved()
        }
        .onFailure { e ->
            AppToast.show(e.mapHttpFailureMessage("保存失败"))
            // Move focus to the field the validation error refers to, if any
            profileEditValidationTarget(e.message.orEmpty())?.let { target ->
                locateProfileEditField(
                    scope = scope,
                    usernameBringIntoView = usernameBringIntoView,
                    keyboardController = keyboardController,
                    realnameBringIntoView = realnameBringIntoView,
                    usernameCoords = { usernameFieldCoords.value },
                    host = imeHost,
                    usernameFocusRequester = usernameFocusRequester,
                    realnameCoords = { realnameFieldCoords.value },
                    realnameFocusRequester = realnameFocusRequester,
                    target = target,
                )
            }
        }
}
