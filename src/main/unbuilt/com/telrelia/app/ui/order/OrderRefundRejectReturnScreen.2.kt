/*
 * Supports a refund return-rejection form: thin wrappers read and write Compose MutableState
 * values, one coroutine scrolls to and focuses a requested field, and the rest drive photo capture
 * and the image picker. A photo is taken in two phases. launchCapture stores a fresh capture URI
 * in shared state before starting the camera, and onCaptureResult later reads that same state to
 * queue the image. The picker sheet opens only while no upload is running.
 */
package com.telrelia.app.ui.order

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.media.createCaptureUri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each accessor reads or assigns .value and nothing else, so the Compose state objects stay owned
 * by the caller.
 */
private fun readReasonValue(state: MutableState<String>): String {
    return state.value
}

private fun readOtherReasonValue(state: MutableState<String>): String {
    return state.value
}

private fun readShowReasonSheet(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowReasonSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readContentValue(state: MutableState<String>): String {
    return state.value
}

private fun readImageSheetShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setImageSheetShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCapturedImageUri(state: MutableState<Uri?>): Uri? {
    return state.value
}

private fun readUploading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setUploading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOtherCoords(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? {
    return state.value
}

private fun readContentCoords(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? {
    return state.value
}

private fun readEvidenceCoords(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? {
    return state.value
}

// Scrolls the form to the given field and, where it is editable, focuses it and shows the keyboard.
private fun locateRejectReturnField(
    scope: CoroutineScope,
    formScrollState: ScrollState,
    reasonBringIntoView: BringIntoViewRequester,
    imeHost: FormImeScrollHost,
    otherBringIntoView: BringIntoViewRequester,
    keyboardController: SoftwareKeyboardController?,
    contentBringIntoView: BringIntoViewRequester,
    evidenceBringIntoView: BringIntoViewRequester,
    showReasonSheet: MutableState<Boolean>,
    otherFieldCoords: MutableState<LayoutCoordinates?>,
    otherFocusRequester: FocusRequester,
    contentFieldCoords: MutableState<LayoutCoordinates?>,
    contentFocusRequester: FocusRequester,
    evidenceFieldCoords: MutableState<LayoutCoordinates?>,
    target: RejectReturnFieldTarget,
) {
    // All steps run in one coroutine on the given scope, so each delay suspends only this job and
    // the caller returns at once.
    scope.launch {
        delay(120L)
        when (target) {
            RejectReturnFieldTarget.REASON -> {
                // Scrolls back to the top only when already scrolled. For example, at value 600 it
                // animates by -600 over 220 ms and lands at 0. It then brings the reason row into
                // view and opens the reason sheet.
                if (formScrollState.value > 0) {
                    formScrollState.animateScrollBy(
                        value = -formScrollState.value.toFloat(),
                        animationSpec = tween(durationMillis = 220),
                    )
                }
                reasonBringIntoView.bringIntoView()
                setShowReasonSheet(showReasonSheet, true)
            }
            RejectReturnFieldTarget.OTHER_REASON -> {
                // Adds 220 ms to the initial 120 ms, so the host is told of the field 340 ms after
                // launch and focus is requested at 620 ms.
                delay(220L)
                imeHost.onFieldFocused(
                    bringIntoView = otherBringIntoView,
                    coordinates = readOtherCoords(otherFieldCoords),
                )
                delay(280L)
                // If requestFocus throws, for example when the requester is not yet attached to a
                // node, the error is swallowed so the keyboard show call still runs.
                runCatching { otherFocusRequester.requestFocus() }
                keyboardController?.show()
            }
            RejectReturnFieldTarget.CONTENT -> {
                imeHost.onFieldFocused(
                    bringIntoView = contentBringIntoView,
                    coordinates = readContentCoords(contentFieldCoords),
                )
                delay(280L)
                runCatching { contentFocusRequester.requestFocus() }
                keyboardController?.show()
            }
            // The evidence area gets requestScroll instead of onFieldFocused and has no focus or
            // keyboard step. It calls bringIntoView again after 280 ms.
            RejectReturnFieldTarget.EVIDENCE -> {
                imeHost.requestScroll(
                    bringIntoView = evidenceBringIntoView,
                    coordinates = readEvidenceCoords(evidenceFieldCoords),
                )
                delay(280L)
                evidenceBringIntoView.bringIntoView()
            }
        }
    }
}

private fun hideKeyboard(focusManager: FocusManager) {
    // force = true clears focus even when the focused node would refuse to give it up, which also
    // dismisses the keyboard.
    focusManager.clearFocus(force = true)
}

private fun permissionDeniedToast() {
    // Shows a message that camera permission is needed.
    AppToast.show("需要相机权限")
}

private fun onCaptureResult(
    model: RefundMediaUploadViewModel,
    context: Context,
    capturedImageUri: MutableState<Uri?>,
    success: Boolean,
) {
    val uri = readCapturedImageUri(capturedImageUri)
    // Queues the image only when the camera reports success and a URI was stored. A cancelled
    // capture changes nothing.
    if (success && uri != null) {
        model.enqueueAddImages(context, listOf(uri), 9)
    }
}

private fun launchTakePhoto(
    onCameraPermission: (() -> Unit) -> Unit,
    focusManager: FocusManager,
    context: Context,
    captureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    capturedImageUri: MutableState<Uri?>,
) {
    // Focus is cleared before the permission check. The capture runs only if onCameraPermission
    // calls the passed lambda.
    hideKeyboard(focusManager)
    onCameraPermission {
        launchCapture(context, captureLauncher, capturedImageUri)
    }
}

private fun launchCapture(
    context: Context,
    captureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    capturedImageUri: MutableState<Uri?>,
) {
    // The URI must be stored before launching because onCaptureResult reads it from this state
    // after the camera returns. The !! below relies on that store.
    setCapturedImageUri(
        capturedImageUri,
        createCaptureUri(context, "refund_reject_return_img", "jpg"),
    )
    captureLauncher.launch(readCapturedImageUri(capturedImageUri)!!)
}

private fun openImagePicker(
    imageUploading: Boolean,
    uploading: MutableState<Boolean>,
    focusManager: FocusManager,
    imageSheetShown: MutableState<Boolean>,
) {
    // The sheet opens only when neither upload flag is set. If only the uploading state is true,
    // nothing happens and no message is shown.
    if (!readUploading(uploading) && !imageUploading) {
        hideKeyboard(focusManager)
        setImageSheetShown(imageSheetShown, true)
    } else if (imageUploading) {
        // Shows a message that an image is uploading and asks the user to wait.
        AppToast.show("图片上传中，请稍候")
    }
}
