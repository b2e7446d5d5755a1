/*
 * Maps pinch gestures onto the bound CameraX camera's zoom. Each frame's scale factor multiplies
 * the camera's live zoom ratio, or the stored ratio when the camera reports none. applyZoom then
 * receives that product along with the shared min and max states.
 */
package com.telrelia.app.ui.media

import androidx.camera.core.Camera
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectZoomGestures(
    boundCamera: MutableState<Camera?>,
    zoomRatio: MutableFloatState,
    minZoomRatio: MutableFloatState,
    maxZoomRatio: MutableFloatState,
) {
    // No pinch handling without a bound camera or a usable zoom range.
    if (boundCamera.value == null || maxZoomRatio.value <= minZoomRatio.value + 0.01f) return
    detectTransformGestures(panZoomLock = false) { _, _, zoomChange, _ ->
        if (zoomChange == 1f) return@detectTransformGestures
        val camera = boundCamera.value ?: return@detectTransformGestures
        val current = camera.cameraInfo.zoomState.value?.zoomRatio ?: zoomRatio.value
        // Example: a ratio of 2.0 pinched by 1.5 requests 3.0.
        applyZoom(
            boundCamera = boundCamera,
            minZoomRatio = minZoomRatio,
            maxZoomRatio = maxZoomRatio,
            zoomRatio = zoomRatio,
            requestedRatio = current * zoomChange,
        )
    }
}

/**
 * Same rule as the capture screen's applyZoom: the request is clamped to the camera's range, an
 * unchanged ratio is skipped, and setZoomRatio failures are swallowed.
 */
private fun applyZoom(
    boundCamera: MutableState<Camera?>,
    minZoomRatio: MutableFloatState,
    maxZoomRatio: MutableFloatState,
    zoomRatio: MutableFloatState,
    requestedRatio: Float,
) {
    val camera = boundCamera.value ?: return
    val next = requestedRatio.coerceIn(minZoomRatio.floatValue, maxZoomRatio.floatValue)
    if (next == zoomRatio.floatValue) return
    zoomRatio.floatValue = next
    runCatching { camera.cameraControl.setZoomRatio(next) }
}
