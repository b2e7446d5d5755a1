/*
 * Shows a full-screen camera where a short tap on the shutter takes a JPEG and holding it records
 * an MP4 of up to one minute, with a two-finger pinch for zoom. TapHoldCameraCaptureScreen binds
 * CameraX preview, image and video use cases whenever the lens changes and keeps the capture state
 * in Compose state. ShutterButton turns touches into tap, long-start and long-end calls. The
 * screen's capture functions write files into the app cache and pass each finished file to
 * onCaptured as a FileProvider Uri. A capture is always released through its CameraX callback on
 * the main executor, which clears the busy flag.
 */
package com.telrelia.app.ui.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telrelia.app.config.EnvStorage
import com.telrelia.app.ui.components.AppToast
import java.io.File
import kotlin.coroutines.suspendCoroutine
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * How long the shutter must stay pressed before recording starts. A release before this many
 * milliseconds counts as a tap, so a 200 ms press takes a photo.
 */
private const val LongPressMs = 350L
/**
 * Recording length cap. It is the denominator for the progress ring and the point where the loop
 * stops recording, so 30,000 ms elapsed gives progress 0.5, a half ring.
 */
private const val MaxVideoMs = 60_000L

private val CaptureBg = Color.Black
private val HintWhite = Color.White
private val ProgressOrange = Color(0xFFFF8A00)

/**
 * 相机拍摄：轻触拍照，[LongPressMs] 起按住即录像；缩放通过多指捏合。
 * [onCaptured] (Uri, isVideo)
 */
@Composable
fun TapHoldCameraCaptureDialog(
    onDismiss: () -> Unit,
    onCaptured: (Uri, Boolean) -> Unit,
) {
    // Turning off the platform default width lets the dialog fill the screen, and
    // decorFitsSystemWindows = false leaves the insets to the statusBarsPadding and
    // navigationBarsPadding inside the screen. A click outside never dismisses, because the screen
    // covers the whole window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        TapHoldCameraCaptureScreen(onClose = onDismiss, onCaptured = onCaptured)
    }
}

/**
 * Holds all capture state in remembered Compose state. The local functions below read and write it
 * from gesture handlers and CameraX callbacks, and the LaunchedEffect rebinds the camera each time
 * lensFacing changes.
 */
@Composable
fun TapHoldCameraCaptureScreen(
    onClose: () -> Unit,
    onCaptured: (Uri, Boolean) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // CameraX callbacks run on this main-thread executor, so they can write Compose state
    // directly.
    val mainExecutor = remember { ContextCompat.getMainExecutor(context) }

    var lensFacing by remember { mutableIntStateOf(CameraSelector.LENS_FACING_BACK) }
    var flashOn by remember { mutableStateOf(false) }
    var recording by remember { mutableStateOf(false) }
    var recordingSeconds by remember { mutableIntStateOf(0) }
    var recordingProgress by remember { mutableFloatStateOf(0f) }
    // True from the start of a photo or recording until its CameraX callback reports the end. It
    // blocks overlapping captures and lens switching.
    var captureBusy by remember { mutableStateOf(false) }

    var boundCamera by remember { mutableStateOf<Camera?>(null) }
    var zoomRatio by remember { mutableFloatStateOf(1f) }
    var minZoomRatio by remember { mutableFloatStateOf(1f) }
    // Zoom bounds come from the bound camera, with the minimum floored at 1x. Equal bounds mean
    // the camera has no usable zoom, which hides the pinch hint and the zoom label.
    var maxZoomRatio by remember { mutableFloatStateOf(1f) }

    // A single PreviewView is created once and reused across recompositions and lens switches, and
    // each rebind attaches its surface provider.
    val previewView = remember {
        PreviewView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }

    // These holders act as plain references read inside callbacks; nothing in the UI reads them to
    // draw.
    val imageCaptureState = remember { mutableStateOf<ImageCapture?>(null) }
    val videoCaptureState = remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    val activeRecording = remember { mutableStateOf<Recording?>(null) }
    val recordingFile = remember { mutableStateOf<File?>(null) }
    val progressJob = remember { mutableStateOf<Job?>(null) }

    // Clamps the requested ratio to the camera's range. With bounds 1..8, a request of 10 sets 8.
    // Equal values are skipped, and setZoomRatio failures are swallowed. Without a bound camera it
    // does nothing.
    fun applyZoom(newRatio: Float) {
        val c = boundCamera ?: return
        val next = newRatio.coerceIn(minZoomRatio, maxZoomRatio)
        if (next == zoomRatio) return
        zoomRatio = next
        runCatching { c.cameraControl.setZoomRatio(next) }
    }

    fun clearProgressJobs() {
        progressJob.value?.cancel()
        progressJob.value = null
        recordingProgress = 0f
        recordingSeconds = 0
    }

    // Clears activeRecording before stopping, so a second call, from back, close or the auto-stop,
    // finds no recording. captureBusy stays true until the Finalize event, unless there is nothing
    // to stop or stop() throws.
    fun stopRecordingInternal() {
        clearProgressJobs()
        recording = false
        val rec = activeRecording.value
        activeRecording.value = null
        if (rec != null) {
            try { rec.stop() } catch (_: Exception) { captureBusy = false }
        } else {
            captureBusy = false
        }
    }

    // Flags and the output file are set before the session starts, so the Finalize callback can
    // find the file and the guards reject a second start.
    fun startRecording() {
        if (captureBusy || recording) return
        val vc = videoCaptureState.value ?: run {
            AppToast.show("当前设备暂不支持录像")
            return
        }
        // Without the microphone permission the clip is still recorded, only without sound.
        val hasAudio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        val outFile = File(EnvStorage.cacheRoot(context), "chat_vid_${System.currentTimeMillis()}.mp4")
        recordingFile.value = outFile
        captureBusy = true
        recording = true
        recordingProgress = 0f
        recordingSeconds = 0

        // elapsedRealtime is monotonic, so clock changes do not distort the progress.
        val startedAt = SystemClock.elapsedRealtime()
        // Refreshes the ring about 30 times a second. At 15,500 ms elapsed, progress is 0.258 and
        // the counter shows 15. The seconds value is capped at 60 to match MaxVideoMs.
        progressJob.value = scope.launch {
            while (isActive) {
                val elapsed = SystemClock.elapsedRealtime() - startedAt
                recordingProgress = (elapsed / MaxVideoMs.toFloat()).coerceIn(0f, 1f)
                recordingSeconds = (elapsed / 1000L).toInt().coerceAtMost(60)
                // The auto-stop goes through the same path as a user release. break is needed
                // because stopRecordingInternal cancels this job only after the current step.
                if (elapsed >= MaxVideoMs) {
                    stopRecordingInternal()
                    break
                }
                delay(33L)
            }
        }

        var recordingSession = vc.output.prepareRecording(context, FileOutputOptions.Builder(outFile).build())
        if (hasAudio) {
            // withAudioEnabled throws SecurityException when the permission is missing. Catching
            // it leaves the session video-only instead of aborting.
            try {
                recordingSession = recordingSession.withAudioEnabled()
            } catch (_: SecurityException) {
                // ignore
            }
        }
        // Only the Finalize event is handled. It arrives for a user stop, the auto-stop and errors
        // alike, and it resets all recording state and takes ownership of the file.
        activeRecording.value = recordingSession.start(mainExecutor) { ev: VideoRecordEvent ->
            if (ev is VideoRecordEvent.Finalize) {
                captureBusy = false
                recording = false
                clearProgressJobs()
                activeRecording.value = null
                val file = recordingFile.value
                recordingFile.value = null
                // A clean finalize with a non-empty file is delivered. An error shows a toast and
                // deletes the file. Any other outcome, such as an empty file, deletes it silently.
                if (!ev.hasError() && file != null && file.exists() && file.length() > 0L) {
                    onCaptured(fileToShareUri(context, file), true)
                } else if (ev.hasError()) {
                    AppToast.show("录像失败")
                    file?.delete()
                } else file?.delete()
            }
        }
    }

    // Flash is set on the ImageCapture for each shot from flashOn, so toggling flash needs no
    // rebind.
    fun takePhoto() {
        if (captureBusy || recording) return
        val ic = imageCaptureState.value ?: return
        captureBusy = true
        val outFile = File(EnvStorage.cacheRoot(context), "chat_img_${System.currentTimeMillis()}.jpg")
        val opts = ImageCapture.OutputFileOptions.Builder(outFile).build()
        ic.flashMode = if (flashOn) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF
        // Both outcomes release captureBusy. A save that reports success but leaves a missing or
        // empty file is treated as a failure.
        ic.takePicture(opts, mainExecutor, object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                captureBusy = false
                if (outFile.exists() && outFile.length() > 0L) {
                    onCaptured(fileToShareUri(context, outFile), false)
                } else AppToast.show("拍照失败")
            }

            override fun onError(exception: ImageCaptureException) {
                captureBusy = false
                AppToast.show("拍照失败")
            }
        })
    }

    // Keyed on lensFacing, so a lens switch cancels any earlier run and rebinds with the new
    // selector. The provider future is turned into a suspend call, and any failure of get()
    // resumes the coroutine with that exception.
    LaunchedEffect(lensFacing) {
        val provider = withContext(Dispatchers.IO) {
            suspendCoroutine<ProcessCameraProvider> { cont ->
                val future = ProcessCameraProvider.getInstance(context)
                future.addListener({ cont.resumeWith(runCatching { future.get() }) }, mainExecutor)
            }
        }
        // Removes the previous lens's use cases before the new set is bound.
        provider.unbindAll()
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        val ic = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
        val recorder = Recorder.Builder()
            .setQualitySelector(QualitySelector.from(Quality.HD))
            .build()
        val vc = VideoCapture.withOutput(recorder)
        val selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
        // Binds preview, photo and video together first. If the device rejects that combination,
        // the fallback binds without video and sets videoCaptureState to null, so startRecording
        // shows its unsupported toast.
        try {
            val camera = provider.bindToLifecycle(lifecycleOwner, selector, preview, ic, vc)
            boundCamera = camera
            imageCaptureState.value = ic
            videoCaptureState.value = vc
            // zoomState can still be null right after binding, and then both bounds fall back to
            // 1x. For a reported range of 0.6..10, the result is min 1, max 10 and zoom 1.
            val zoomState = camera.cameraInfo.zoomState.value
            minZoomRatio = zoomState?.minZoomRatio?.coerceAtLeast(1f) ?: 1f
            maxZoomRatio = zoomState?.maxZoomRatio?.coerceAtLeast(minZoomRatio) ?: minZoomRatio
            // Each bind, including a lens switch, starts again at 1x.
            zoomRatio = 1f.coerceIn(minZoomRatio, maxZoomRatio)
            runCatching { camera.cameraControl.setZoomRatio(zoomRatio) }
        } catch (_: Exception) {
            try {
                provider.unbindAll()
                val camera = provider.bindToLifecycle(lifecycleOwner, selector, preview, ic)
                boundCamera = camera
                imageCaptureState.value = ic
                videoCaptureState.value = null
                val zoomState = camera.cameraInfo.zoomState.value
                minZoomRatio = zoomState?.minZoomRatio?.coerceAtLeast(1f) ?: 1f
                maxZoomRatio = zoomState?.maxZoomRatio?.coerceAtLeast(minZoomRatio) ?: minZoomRatio
                zoomRatio = 1f.coerceIn(minZoomRatio, maxZoomRatio)
                runCatching { camera.cameraControl.setZoomRatio(zoomRatio) }
            } catch (_: Exception) {
                // With both binds failed, boundCamera is null, so zooming does nothing.
                boundCamera = null
                AppToast.show("无法打开相机")
            }
        }
    }

    // On leaving the screen, this stops any recording, cancels the progress loop, resets the flags
    // and unbinds every use case from the provider.
    DisposableEffect(Unit) {
        onDispose {
            progressJob.value?.cancel()
            recordingProgress = 0f
            recordingSeconds = 0
            recording = false
            activeRecording.value?.stop()
            activeRecording.value = null
            captureBusy = false
            boundCamera = null
            runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
        }
    }

    // Back while recording only stops the recording. Otherwise it closes the screen.
    BackHandler {
        if (recording) {
            stopRecordingInternal()
        } else onClose()
    }

    Box(modifier = Modifier.fillMaxSize().background(CaptureBg)) {
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        // The overlay sits over the preview and handles only pinches. Its keys restart the handler
        // when the camera or the zoom bounds change, so applyZoom sees current values.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(boundCamera, minZoomRatio, maxZoomRatio) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets the pinch start even when another handler
                        // has already consumed the down event.
                        awaitFirstDown(requireUnconsumed = false)
                        var pinchStartSpan = 0f
                        var pinchStartZoom = zoomRatio

                        while (true) {
                            val event = awaitPointerEvent()
                            val pressed = event.changes.filter { it.pressed }
                            // The gesture ends once every finger is up. Events are never consumed
                            // here.
                            if (pressed.isEmpty()) break
                            if (pressed.size >= 2) {
                                // 按双指间距相对起始间距的比例缩放
                                val span = (pressed[0].position - pressed[1].position).getDistance()
                                // The first event with two fingers down sets the baseline span and
                                // zoom. Later events scale from it: baseline 200 px at 2.0x, now
                                // 300 px, gives 3.0x before clamping.
                                if (pinchStartSpan <= 0f) {
                                    pinchStartSpan = span
                                    pinchStartZoom = zoomRatio
                                } else {
                                    applyZoom(pinchStartZoom * (span / pinchStartSpan))
                                }
                            }
                        }
                    }
                },
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Close behaves like back: while recording it only stops the recording.
            IconButton(onClick = {
                if (recording) {
                    stopRecordingInternal()
                } else onClose()
            }) { Icon(Icons.Default.Close, contentDescription = null, tint = Color.White) }
            Spacer(modifier = Modifier.weight(1f))
            if (recording) {
                Text(
                    text = formatCaptureSeconds(recordingSeconds),
                    color = Color(0xFFFF4D4F),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(end = 12.dp),
                )
            }
            // Switching lens restarts the binding effect, which unbinds everything, so it is
            // refused during any capture.
            IconButton(onClick = {
                if (!recording && !captureBusy) {
                    lensFacing =
                        if (lensFacing == CameraSelector.LENS_FACING_BACK)
                            CameraSelector.LENS_FACING_FRONT
                        else CameraSelector.LENS_FACING_BACK
                }
            }) { Icon(Icons.Default.Cameraswitch, contentDescription = null, tint = Color.White) }
            IconButton(onClick = { if (!recording) flashOn = !flashOn }) {
                Icon(
                    if (flashOn) Icons.Default.FlashOn else Icons.Default.FlashOff,
                    "闪光灯", tint = Color.White,
                )
            }
            Text(text = "3:4", color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 10.dp))
        }

        // The label appears only above 1.05x and only when the camera has a real zoom range, so
        // rounding near 1x does not flash it.
        if (zoomRatio > 1.05f && maxZoomRatio > minZoomRatio + 0.01f) {
            Text(
                text = formatZoomLabel(zoomRatio),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = when {
                    recording -> "松手结束"
                    maxZoomRatio > minZoomRatio + 0.01f -> "轻触拍照，按住摄像，双指缩放"
                    else -> "轻触拍照，按住摄像"
                },
                color = HintWhite,
                fontSize = 15.sp,
                modifier = Modifier.padding(bottom = 28.dp),
            )

            // enabled gates only taps. During recording captureBusy is true, but the button stays
            // enabled so the release can still end the recording.
            ShutterButton(
                recording = recording,
                progress = recordingProgress,
                enabled = !captureBusy || recording,
                onTap = { takePhoto() },
                onLongStart = { startRecording() },
                onLongEnd = { stopRecordingInternal() },
            )
        }
    }
}

/**
 * Draws a track ring with an orange arc showing recording progress, and an inner disc that turns
 * red with a white dot while recording. Its pointer handler turns a press into a tap or a
 * long-start, and the release into a long-end.
 */
@Composable
private fun ShutterButton(
    recording: Boolean,
    progress: Float,
    enabled: Boolean,
    onTap: () -> Unit,
    onLongStart: () -> Unit,
    onLongEnd: () -> Unit,
) {
    // pointerInput(Unit) is never restarted, so the handler reads the callbacks and flags through
    // these updated-state holders to see current values.
    val scope = rememberCoroutineScope()
    val onTapLatest by rememberUpdatedState(onTap)
    val onLongStartLatest by rememberUpdatedState(onLongStart)
    val onLongEndLatest by rememberUpdatedState(onLongEnd)
    val enabledLatest by rememberUpdatedState(enabled)
    val recordingLatest by rememberUpdatedState(recording)

    Box(modifier = Modifier.size(96.dp), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val strokeW = 5.dp.toPx()
            // The ring is inset by the stroke width so the stroke stays inside the box. In the 96
            // dp box with a 5 dp stroke, the diameter is 91 dp and the offset is 2.5 dp.
            val size = minOf(this.size.width, this.size.height) - strokeW
            val left = (this.size.width - size) / 2f
            val top = (this.size.height - size) / 2f
            drawArc(
                color = Color.White.copy(alpha = 0.28f),
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(left, top),
                size = Size(size, size),
                style = Stroke(width = strokeW, cap = StrokeCap.Round),
            )
            // Starts at -90°, which is 12 o'clock, and sweeps clockwise in proportion to progress.
            if (recordingLatest && progress > 0f) {
                drawArc(
                    color = ProgressOrange,
                    startAngle = -90f,
                    sweepAngle = progress.coerceIn(0f, 1f) * 360f,
                    useCenter = false,
                    topLeft = Offset(left, top),
                    size = Size(size, size),
                    style = Stroke(width = strokeW, cap = StrokeCap.Round),
                )
            }
        }
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(if (recording) Color(0xFFFF4D4F) else Color.White)
                .pointerInput(Unit) {
                    awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false)
                        var longSent = false
                        // The timer runs in the composition scope, alongside
                        // waitForUpOrCancellation. If the finger is still down after LongPressMs,
                        // it marks the press as long and asks to start recording.
                        val job = scope.launch {
                            delay(LongPressMs)
                            longSent = true
                            onLongStartLatest()
                        }
                        val up = waitForUpOrCancellation()
                        // Cancelling the timer on release is what makes a short press a tap.
                        job.cancel()
                        // After a release, an active recording is stopped. Otherwise a press
                        // shorter than LongPressMs takes a photo if enabled. If a long press
                        // started nothing, for example because a capture was busy, the release
                        // does nothing. A cancelled gesture only ends an active recording.
                        if (up != null) {
                            if (recordingLatest) onLongEndLatest()
                            else if (!longSent && enabledLatest) onTapLatest()
                        } else if (recordingLatest) {
                            onLongEndLatest()
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            if (recording) {
                Box(
                    modifier = Modifier
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(Color.White),
                )
            }
        }
    }
}

/**
 * Formats seconds as minutes and zero-padded seconds, so 75 gives "1:15" and the 60 cap gives
 * "1:00".
 */
private fun formatCaptureSeconds(sec: Int): String {
    val m = sec / 60
    val s = sec % 60
    return "%d:%02d".format(m, s)
}

/**
 * Rounds to tenths and drops a trailing ".0": 2.04 gives tenths 20 and "2x", while 2.46 gives 25
 * and "2.5x".
 */
private fun formatZoomLabel(ratio: Float): String {
    val tenths = (ratio * 10).roundToInt()
    return if (tenths % 10 == 0) "${tenths / 10}x" else "%.1fx".format(tenths / 10f)
}

/**
 * The authority is the package name plus ".fileprovider". getUriForFile throws unless a
 * FileProvider with that authority covers the file's directory.
 */
private fun fileToShareUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
