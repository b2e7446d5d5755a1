/*
 * Runs camera capture for a publish form and asks a FormImeScrollHost to scroll a focused field
 * into view. launchTakePhoto and launchTakeVideo hand their capture step to a permission-gating
 * callback. takePhoto and takeVideo store a fresh capture Uri in shared state before launching the
 * camera. The matching result handler reads that same state back, so the write must happen before
 * launch. The remaining helpers are thin state accessors, toasts and scroll requests that read
 * layout coordinates lazily.
 */
package com.telrelia.app.ui.publish

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.components.NumericToastGuard
import com.telrelia.app.ui.media.createCaptureUri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns Unit, so it can serve as a no-op callback.
 */
fun emptyAction() = Unit

/**
 * Each accessor below only reads or writes the value of the state it receives.
 */
private fun readToggle5(state: MutableState<Boolean>): Boolean = state.value

private fun writeToggle6(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readToggle8(state: MutableState<Boolean>): Boolean = state.value

private fun writeToggle9(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readToggle11(state: MutableState<Boolean>): Boolean = state.value

private fun writeToggle12(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readText14(state: MutableState<String>): String = state.value

private fun readText17(state: MutableState<String>): String = state.value

private fun readUri20(state: MutableState<Uri?>): Uri? = state.value

private fun readToggle23(state: MutableState<Boolean>): Boolean = state.value

private fun writeToggle24(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readCount26(state: MutableIntState): Int = state.intValue

private fun readToggle29(state: MutableState<Boolean>): Boolean = state.value

private fun writeToggle30(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readCount32(state: MutableIntState): Int = state.intValue

/**
 * Shows a toast saying camera permission is needed.
 */
private fun onCameraPermissionDenied() {
    AppToast.show("需要相机权限才能拍摄")
}

// Result of the photo capture: hand the captured image to the view model when the camera succeeded.
private fun onTakePictureResult(
    scope: CoroutineScope,
    pickPhotoUriState: MutableState<Uri?>,
    model: PublishFormViewModel,
    ctx: Context,
    success: Boolean
) {
    // Reads back the Uri that takePhoto stored before launching the camera.
    val uri = readUri20(pickPhotoUriState)
    // A failed capture or an absent Uri adds nothing.
    if (success && uri != null) {
        // The view model call runs inside a coroutine started on the given scope, not directly in
        // the result callback.
        scope.launch { model.addCapturedPhoto(ctx, uri) }
    }
}

// Result of the video capture: hand the recorded video to the view model when the camera succeeded.
private fun onCaptureVideoResult(
    scope: CoroutineScope,
    pickVideoUriState: MutableState<Uri?>,
    model: PublishFormViewModel,
    ctx: Context,
    success: Boolean
) {
    // Reads back the Uri that takeVideo stored before launching the camera.
    val uri = readUri20(pickVideoUriState)
    if (success && uri != null) {
        scope.launch { model.addCapturedVideo(ctx, uri) }
    }
}

/**
 * The capture step is passed as a block to requestWithCamPerm, which decides whether and when it
 * runs.
 */
private fun launchTakePhoto(
    requestWithCamPerm: ((() -> Unit) -> Unit),
    ctx: Context,
    pickPhotoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pickPhotoUriState: MutableState<Uri?>
) = requestWithCamPerm { takePhoto(ctx, pickPhotoLauncher, pickPhotoUriState) }

private fun takePhoto(
    ctx: Context,
    pickPhotoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pickPhotoUriState: MutableState<Uri?>
) {
    // Each photo capture gets a new Uri built from the "publish_img" prefix and a jpg extension.
    val uri = createCaptureUri(ctx, "publish_img", "jpg")
    writeUri21(pickPhotoUriState, uri)
    // The non-null assertion relies on the write just above, and the result handler later reads
    // this same value.
    pickPhotoLauncher.launch(readUri20(pickPhotoUriState)!!)
}

private fun launchTakeVideo(
    requestWithCamPerm: ((() -> Unit) -> Unit),
    ctx: Context,
    pickVideoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pickVideoUriState: MutableState<Uri?>
) = requestWithCamPerm { takeVideo(ctx, pickVideoLauncher, pickVideoUriState) }

private fun takeVideo(
    ctx: Context,
    pickVideoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pickVideoUriState: MutableState<Uri?>
) {
    // Each video capture gets a new Uri built from the "publish_video" prefix and an mp4
    // extension.
    val uri = createCaptureUri(ctx, "publish_video", "mp4")
    writeUri21(pickVideoUriState, uri)
    pickVideoLauncher.launch(readUri20(pickVideoUriState)!!)
}

private fun numericHint(guard: NumericToastGuard, ctx: Context, message: String?) {
    // A null message shows nothing, so callers can pass a validation result straight through.
    if (message != null) guard.show(ctx, message)
}

private fun readCoords56(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = state.value

private fun readCoords59(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = state.value

private fun readCoords62(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = state.value

private fun readCoords65(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = state.value

private fun FormImeScrollHost.requestScrollDesc(
    descBringIntoViewRequester: BringIntoViewRequester,
    descLayoutCoords: MutableState<LayoutCoordinates?>
) {
    // Coordinates are passed as a lambda, so they are read when the host asks for them rather than
    // when this call is made.
    onFieldFocusedAlignTop(
        coordinates = { readCoords65(descLayoutCoords) },
        bringIntoViewRequester = descBringIntoViewRequester
    )
}

// Falls back to the stored coordinates when the builder has none.
private fun FormImeScrollHost.requestScrollField(
    descLayoutCoords: MutableState<LayoutCoordinates?>,
    descBringIntoViewRequester: BringIntoViewRequester,
    fromBuilder: () -> LayoutCoordinates?
) {
    onFieldFocused(
        descBringIntoViewRequester,
        coordinates = { fromBuilder() ?: readCoords56(descLayoutCoords) }
    )
}
