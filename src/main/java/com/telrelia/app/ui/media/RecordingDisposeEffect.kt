/*
 * Cleanup for a camera screen's DisposableEffect. On dispose it stops any recording through
 * stopRecordingInternal, passing the shared progress, timer, recording and busy states. It then
 * drops the bound camera and unbinds every CameraX use case.
 */
package com.telrelia.app.ui.media

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class RecordingDisposeEffect(
    @Suppress("UNUSED_PARAMETER") private val disposableEffectScope: DisposableEffectScope,
    private val progressJob: MutableState<Job?>,
    private val recordingProgress: MutableFloatState,
    private val recordingSeconds: MutableIntState,
    private val recording: MutableState<Boolean>,
    private val activeRecording: MutableState<Recording?>,
    private val busy: MutableState<Boolean>,
    private val boundCamera: MutableState<Camera?>,
    private val context: Context,
) : DisposableEffectResult {

    override fun dispose() {
        stopRecordingInternal(
            progressJob = progressJob,
            recordingProgress = recordingProgress,
            recordingSeconds = recordingSeconds,
            recording = recording,
            activeRecording = activeRecording,
            busy = busy,
        )
        // Cleared first, so a later detectZoomGestures finds no camera and returns.
        boundCamera.value = null
        // runCatching swallows failures from fetching the provider or from unbinding, so dispose
        // does not throw.
        runCatching {
            // get() blocks until the provider future completes.
            ProcessCameraProvider.getInstance(context).get().unbindAll()
        }
    }
}

/**
 * Same steps as the capture screen's own stopRecordingInternal, on shared state holders: the
 * progress loop is cancelled, activeRecording is cleared before stopping, and busy stays set
 * until the Finalize event unless there is nothing to stop or stop() throws.
 */
private fun stopRecordingInternal(
    progressJob: MutableState<Job?>,
    recordingProgress: MutableFloatState,
    recordingSeconds: MutableIntState,
    recording: MutableState<Boolean>,
    activeRecording: MutableState<Recording?>,
    busy: MutableState<Boolean>,
) {
    progressJob.value?.cancel()
    progressJob.value = null
    recordingProgress.floatValue = 0f
    recordingSeconds.intValue = 0
    recording.value = false
    val rec = activeRecording.value
    activeRecording.value = null
    if (rec != null) {
        try { rec.stop() } catch (_: Exception) { busy.value = false }
    } else {
        busy.value = false
    }
}
