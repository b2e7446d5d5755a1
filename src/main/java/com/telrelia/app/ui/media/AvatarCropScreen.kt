/*
 * Shows a full-screen dialog that loads the image at sourceUri, lets the user pan, pinch-zoom and
 * double-tap it under a fixed square frame, and exports the framed region as a new Uri. Decoding
 * runs once per sourceUri and fills the bitmap state. A first CropTransform is then computed from
 * the bitmap and the measured area. Every gesture replaces the transform with a new one from
 * AvatarImageCropper, and the Canvas redraws from it. Confirming passes the current bitmap and
 * transform to exportCroppedAvatar and reports the result through onCropped.
 */
package com.telrelia.app.ui.media

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telrelia.app.media.AvatarImageCropper
import com.telrelia.app.media.CropTransform
import com.telrelia.app.ui.mine.ProfileThemeGreen
import kotlinx.coroutines.launch
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 头像裁切：图片可拖动/双指缩放/双击放大，中央方形区域为输出头像。
 */
@Composable
fun AvatarCropScreen(
    sourceUri: Uri,
    onCancel: () -> Unit,
    onCropped: (Uri) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keying on sourceUri throws away the old bitmap, loading flag and transform when a different
    // image is passed in, so one image's transform is never applied to another. submitting is not
    // keyed and lives across such changes.
    var bitmap by remember(sourceUri) { mutableStateOf<Bitmap?>(null) }
    var loading by remember(sourceUri) { mutableStateOf(true) }
    var submitting by remember { mutableStateOf(false) }
    var transform by remember(sourceUri) { mutableStateOf<CropTransform?>(null) }

    // Clearing transform before decoding means the image area shows a spinner rather than the
    // previous image's placement. A decode exception leaves bitmap null, which selects the failure
    // text below. The finally block ends loading on both success and failure.
    LaunchedEffect(sourceUri) {
        loading = true
        transform = null
        bitmap = try {
            AvatarImageCropper.decodeForCrop(context, sourceUri)
        } catch (_: Exception) {
            null
        } finally {
            loading = false
        }
    }

    // Confirming needs a decoded bitmap, finished loading and a positive scale. The !! only runs
    // after the null check earlier in the same expression has passed.
    val canConfirm = bitmap != null && !loading && transform != null && transform!!.scale > 0f

    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF111111))
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            // weight(1f) gives the image area all height the hint and buttons leave, so the crop
            // square is centred in that area and not in the whole screen.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                when {
                    loading -> {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = ProfileThemeGreen)
                        }
                    }
                    bitmap == null -> {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("图片加载失败", color = Color.White.copy(alpha = 0.7f))
                        }
                    }
                    else -> {
                        // BoxWithConstraints gives the real pixel size of the image area. Both the
                        // initial transform and the frame size depend on that size.
                        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                            val areaW = constraints.maxWidth.toFloat()
                            val areaH = constraints.maxHeight.toFloat()
                            val density = LocalDensity.current
                            // The frame side is the smaller of the shorter side minus 48dp and 72%
                            // of that side, with a floor of 1px. For example, a shorter side of
                            // 1080px at density 3 gives min(1080 − 144, 777.6) = 777.6px. A
                            // zero-sized area gives 0, which blocks the initial transform below.
                            val cropSize = if (areaW <= 0f || areaH <= 0f) {
                                0f
                            } else {
                                val padding = with(density) { 48.dp.toPx() }
                                min(min(areaW, areaH) - padding, min(areaW, areaH) * 0.72f)
                                    .coerceAtLeast(1f)
                            }
                            val bmp = bitmap!!

                            // The initial transform is recomputed only when the bitmap, area size
                            // or frame size changes, for example on rotation. It is null whenever
                            // any of these sizes is not positive.
                            val initialTransform = remember(bmp, areaW, areaH, cropSize) {
                                if (areaW <= 0f || areaH <= 0f || cropSize <= 0f || bmp.width <= 0 || bmp.height <= 0) {
                                    null
                                } else {
                                    AvatarImageCropper.computeInitialTransform(
                                        imageWidth = bmp.width,
                                        imageHeight = bmp.height,
                                        areaWidthPx = areaW,
                                        areaHeightPx = areaH,
                                        cropDiameterPx = cropSize,
                                    )
                                }
                            }

                            // Copying the computed value into transform through an effect lets
                            // gestures overwrite transform freely. A new initial transform
                            // replaces it only when its inputs change. A null result never clears
                            // the transform.
                            LaunchedEffect(initialTransform) {
                                if (initialTransform != null) {
                                    transform = initialTransform
                                }
                            }

                            // currentTransform is the snapshot used for drawing in this
                            // composition. transformState always holds the latest value, and the
                            // gesture lambdas read it.
                            val currentTransform = transform
                            // The pointerInput blocks are keyed only on bmp, so they are not
                            // restarted when transform changes. Without this updated state they
                            // would keep reading the transform captured when they started, and
                            // each gesture step would begin from a stale value.
                            val transformState = rememberUpdatedState(transform)

                            // Until the effect above has stored a positive-scale transform, a
                            // spinner is shown instead of the image.
                            if (currentTransform == null || currentTransform.scale <= 0f) {
                                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(color = ProfileThemeGreen)
                                }
                            } else {
                                // Converting to ImageBitmap is remembered per bitmap so it does
                                // not repeat on every gesture frame.
                                val imageBitmap = remember(bmp) { bmp.asImageBitmap() }
                                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                                    Canvas(modifier = Modifier.fillMaxSize()) {
                                        // The drawn size is the bitmap size times the scale. For
                                        // example, a 2000×1500 bitmap at scale 0.5 is drawn
                                        // 1000×750px at the rounded offsetX/offsetY. The floor of
                                        // 1 keeps the size from being zero.
                                        val displayW = bmp.width * currentTransform.scale
                                        val displayH = bmp.height * currentTransform.scale
                                        drawImage(
                                            image = imageBitmap,
                                            dstOffset = IntOffset(
                                                currentTransform.offsetX.roundToInt(),
                                                currentTransform.offsetY.roundToInt(),
                                            ),
                                            dstSize = IntSize(
                                                displayW.roundToInt().coerceAtLeast(1),
                                                displayH.roundToInt().coerceAtLeast(1),
                                            ),
                                        )
                                    }
                                    // The overlay is drawn above the image, and the empty gesture
                                    // Box is drawn last so that it receives all touches.
                                    CropHoleOverlay(
                                        cropDiameterPx = cropSize,
                                        modifier = Modifier.fillMaxSize(),
                                    )
                                    Box(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .pointerInput(bmp) {
                                                // Each transform event carries the touch centroid,
                                                // the pan delta and the zoom factor since the last
                                                // event. These are applied step by step to the
                                                // latest transform. Rotation is ignored.
                                                detectTransformGestures { centroid, pan, zoom, _ ->
                                                    val t = transformState.value ?: return@detectTransformGestures
                                                    val boxW = size.width.toFloat()
                                                    val boxH = size.height.toFloat()
                                                    // The frame size is recomputed from the gesture box
                                                    // size with the same formula as cropSize, so the
                                                    // limits used during gestures match the drawn frame.
                                                    // Both expressions must be changed together.
                                                    val holePx = min(min(boxW, boxH) - 48.dp.toPx(), min(boxW, boxH) * 0.72f)
                                                        .coerceAtLeast(1f)
                                                    // Each event writes a whole new transform. Drawing
                                                    // reads it on the next composition, and the next
                                                    // event reads it through transformState.
                                                    transform = AvatarImageCropper.applySuccessiveGesture(
                                                        current = t,
                                                        centroidX = centroid.x,
                                                        centroidY = centroid.y,
                                                        panX = pan.x,
                                                        panY = pan.y,
                                                        zoom = zoom,
                                                        imageWidth = bmp.width,
                                                        imageHeight = bmp.height,
                                                        areaWidthPx = boxW,
                                                        areaHeightPx = boxH,
                                                        cropDiameterPx = holePx,
                                                    )
                                                }
                                            }
                                            .pointerInput(bmp) {
                                                // Double-tap gets its own pointerInput block beside
                                                // the transform detector. It uses the same
                                                // latest-transform read and the same frame formula,
                                                // and zooms around the tapped point.
                                                detectTapGestures(
                                                    onDoubleTap = {
                                                        val t = transformState.value ?: return@detectTapGestures
                                                        val boxW = size.width.toFloat()
                                                        val boxH = size.height.toFloat()
                                                        val holePx = min(min(boxW, boxH) - 48.dp.toPx(), min(boxW, boxH) * 0.72f)
                                                            .coerceAtLeast(1f)
                                                        transform = AvatarImageCropper.doubleTapZoom(
                                                            current = t,
                                                            tapX = it.x,
                                                            tapY = it.y,
                                                            imageWidth = bmp.width,
                                                            imageHeight = bmp.height,
                                                            areaWidthPx = boxW,
                                                            areaHeightPx = boxH,
                                                            cropDiameterPx = holePx,
                                                        )
                                                    },
                                                )
                                            },
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // The hint appears only when confirming is possible, so it is hidden while loading,
            // after a load failure and before the first transform exists.
            if (canConfirm) {
                Text(
                    text = "拖动、双指缩放或双击放大，将头像置于框内",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Cancel has no alignment modifier, so the Box's Center alignment places it in the
                // middle. Confirm is pinned to the right edge.
                TextButton(
                    onClick = onCancel,
                    enabled = !submitting,
                ) {
                    Text("取消", color = Color.White, fontSize = 16.sp)
                }
                // The bitmap and transform are captured when tapped, so later gestures cannot
                // change what is exported. The submitting check and flag block a second export
                // while one is running.
                TextButton(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    onClick = {
                        val bmpRef = bitmap ?: return@TextButton
                        val transformRef = transform ?: return@TextButton
                        if (submitting) return@TextButton
                        submitting = true
                        scope.launch {
                            // onCropped is called only after the export returns a Uri. On an
                            // exception, submitting is reset so the user can try again. On success
                            // it stays true, and both buttons stay disabled.
                            try {
                                val outputUri = AvatarImageCropper.exportCroppedAvatar(
                                    context = context,
                                    source = bmpRef,
                                    transform = transformRef,
                                )
                                onCropped(outputUri)
                            } catch (_: Exception) {
                                submitting = false
                            }
                        }
                    },
                    enabled = canConfirm && !submitting,
                ) {
                    // While exporting, the button shows a small spinner in place of its label.
                    if (submitting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = ProfileThemeGreen,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            "确定",
                            color = ProfileThemeGreen,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Dims everything outside a centred square of side cropDiameterPx and outlines that square. Four
 * rectangles are drawn around the square instead of one overlay with a cut-out: a full-width band
 * above, a full-width band below, and a left and a right strip as tall as the square. For example,
 * in a 1080×1800 canvas with a 777.6px square, left = 151.2 and top = 511.2. The white 1dp rounded
 * stroke marks the square's edge.
 */
@Composable
private fun CropHoleOverlay(
    cropDiameterPx: Float,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        val left = (size.width - cropDiameterPx) / 2f
        val top = (size.height - cropDiameterPx) / 2f
        val overlayColor = Color.Black.copy(alpha = 0.55f)
        drawRect(color = overlayColor, topLeft = Offset(0f, 0f), size = Size(size.width, top))
        drawRect(
            color = overlayColor,
            topLeft = Offset(0f, top + cropDiameterPx),
            size = Size(size.width, size.height - top - cropDiameterPx),
        )
        drawRect(color = overlayColor, topLeft = Offset(0f, top), size = Size(left, cropDiameterPx))
        drawRect(
            color = overlayColor,
            topLeft = Offset(left + cropDiameterPx, top),
            size = Size(size.width - left - cropDiameterPx, cropDiameterPx),
        )
        drawRoundRect(
            color = Color.White.copy(alpha = 0.92f),
            topLeft = Offset(left, top),
            size = Size(cropDiameterPx, cropDiameterPx),
            cornerRadius = CornerRadius(6.dp.toPx()),
            style = Stroke(width = 1.dp.toPx()),
        )
    }
}
