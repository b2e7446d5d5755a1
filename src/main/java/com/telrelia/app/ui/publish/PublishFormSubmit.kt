/*
 * Submits the publish form through the view model and turns the result into feedback for the user.
 * On success it shows a toast whose text depends on isEditing and then calls onSuccess. On failure
 * it shows a toast built by mapHttpFailureMessage, with a fallback text that also depends on
 * isEditing. When the failure is a PublishValidationException that carries a target, every scroll,
 * focus, coordinate and picker handle is passed to locatePublishField so that field can be brought
 * into view.
 */
package com.telrelia.app.ui.publish

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.FormImeScrollHost
import kotlinx.coroutines.CoroutineScope

/**
 * Most parameters are not used here directly; they are passed unchanged to locatePublishField when
 * validation fails.
 */
internal suspend fun publishFormSubmit(
    model: PublishFormViewModel,
    isEditing: Boolean,
    onSuccess: () -> Unit,
    scope: CoroutineScope,
    scrollState: ScrollState,
    titleBringIntoView: BringIntoViewRequester,
    keyboardController: SoftwareKeyboardController?,
    mediaBringIntoView: BringIntoViewRequester,
    categoryBringIntoView: BringIntoViewRequester,
    quantityBringIntoView: BringIntoViewRequester,
    priceBringIntoView: BringIntoViewRequester,
    titleFocusRequester: FocusRequester,
    formBottomCoords: MutableState<LayoutCoordinates?>,
    imeHost: FormImeScrollHost,
    showCategoryPicker: MutableState<Boolean>,
    quantityRowCoords: MutableState<LayoutCoordinates?>,
    quantityFocusRequester: FocusRequester,
    priceRowCoords: MutableState<LayoutCoordinates?>,
    priceMinFocusRequester: FocusRequester,
    priceMaxFocusRequester: FocusRequester,
) {
    // Result.fold runs exactly one branch; any failure other than a validation error with a target
    // only shows a toast and leaves the form where it is.
    model.submit().fold(
        onSuccess = {
            AppToast.show(if (isEditing) "保存成功" else "发布成功")
            onSuccess()
        },
        onFailure = { err ->
            AppToast.show(mapHttpFailureMessage(err, if (isEditing) "保存失败" else "发布失败"))
            // Jump to the field that failed validation, if any
            (err as? PublishValidationException)?.target?.let { target ->
                locatePublishField(
                    scope,
                    scrollState,
                    titleBringIntoView,
                    keyboardController,
                    mediaBringIntoView,
                    categoryBringIntoView,
                    quantityBringIntoView,
                    priceBringIntoView,
                    titleFocusRequester,
                    formBottomCoords,
                    imeHost,
                    showCategoryPicker,
                    quantityRowCoords,
                    quantityFocusRequester,
                    priceRowCoords,
                    priceMinFocusRequester,
                    priceMaxFocusRequester,
                    target,
                )
            }
        },
    )
}
