/*
 * Shows an optional Coil request inside an Android ImageView hosted in Compose. Most content
 * scales map straight to an ImageView scale type. Crop with any alignment other than Center
 * instead uses a matrix that applyCoverMatrix rebuilds from the view and drawable sizes. It is
 * re-run on layout changes, after a successful load and on updates that keep the same request. The
 * view tag holds the current request and its disposable, so a load is only restarted when the
 * request instance changes.
 */
package com.telrelia.app.ui.components

import android.graphics.Matrix
import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import coil.request.ImageRequest
import coil.request.SuccessResult

/**
 * Loads a Coil [ImageRequest] into an Android [ImageView] hosted in Compose.
 * Crop with a non-center alignment is drawn through an image matrix.
 */
@Composable
fun MediaAsyncImage(
    request: ImageRequest?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    alignment: Alignment = Alignment.Center,
    onSuccess: ((SuccessResult) -> Unit)? = null,
    onError: (() -> Unit)? = null,
) {
    // A null request emits no view at all, so nothing is laid out or drawn.
    if (request == null) return

    val context = LocalContext.current
    val currentAlignment = rememberUpdatedState(alignment)
    val useTopAlignedCover = contentScale == ContentScale.Crop && alignment != Alignment.Center
    val scaleType = remember(contentScale, useTopAlignedCover) {
        when {
            // Matrix crop below keeps aspect ratio.
            useTopAlignedCover -> ImageView.ScaleType.MATRIX
            else -> contentScale.toImageViewScaleType()
        }
    }
    // Clipping is needed because the cover matrix scales the image beyond the view bounds on one
    // axis.
    val clipModifier = modifier.graphicsLayer { clip = true }

    AndroidView(
        modifier = clipModifier,
        factory = { ctx ->
            ImageView(ctx).apply {
                this.scaleType = scaleType
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                )
                tag = ImageViewLoadBinding()
                if (useTopAlignedCover) {
                    // The matrix depends on the view size, so it is rebuilt after every layout
                    // change.
                    addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                        applyCoverMatrix(this, currentAlignment.value)
                    }
                }
            }
        },
        onRelease = { view ->
            loadBinding(view).dispose()
            view.tag = null
        },
        update = { view ->
            view.scaleType = scaleType
            val binding = loadBinding(view)
            if (binding.request !== request) {
                // The check is by identity, so a new but equal request still reloads. The old load
                // is disposed first so its result cannot land on the view.
                binding.disposable?.dispose()
                binding.request = request
                binding.disposable = loadIntoImageView(
                    context = context,
                    request = request,
                    imageView = view,
                    onSuccess = { result ->
                        if (useTopAlignedCover) {
                            // This is posted so it runs after the drawable has been set and the
                            // view has laid out.
                            view.post { applyCoverMatrix(view, alignment) }
                        }
                        onSuccess?.invoke(result)
                    },
                    onError = onError,
                )
            } else if (useTopAlignedCover) {
                // A recomposition with the same request may still carry a new alignment, so the
                // matrix is reapplied.
                applyCoverMatrix(view, alignment)
            }
        },
    )
}

private fun loadBinding(view: ImageView): ImageViewLoadBinding {
    return view.tag as? ImageViewLoadBinding ?: ImageViewLoadBinding().also { view.tag = it }
}

private fun applyCoverMatrix(view: ImageView, alignment: Alignment) {
    val drawable = view.drawable ?: return
    val viewWidth = view.width.toFloat()
    val viewHeight = view.height.toFloat()
    // Before the first layout the size is zero, and the layout listener retries later.
    if (viewWidth <= 0f || viewHeight <= 0f) return
    val intrinsicWidth = drawable.intrinsicWidth.toFloat()
    val intrinsicHeight = drawable.intrinsicHeight.toFloat()
    if (intrinsicWidth <= 0f || intrinsicHeight <= 0f) return

    // The larger ratio makes the image cover the view. For example, a 100x200 view with a 50x50
    // drawable gives scale 4 and a 200x200 image, and TopCenter yields dx -50 and dy 0.
    val scale = maxOf(viewWidth / intrinsicWidth, viewHeight / intrinsicHeight)
    val scaledWidth = intrinsicWidth * scale
    val scaledHeight = intrinsicHeight * scale
    // Share of the leftover space placed before the image on each axis.
    val horizontalAlignFraction = when (alignment) {
        // Only the nine preset alignments are matched by equality. Any other alignment falls to 1
        // on both axes.
        Alignment.TopStart, Alignment.CenterStart, Alignment.BottomStart -> 0f
        Alignment.TopCenter, Alignment.Center, Alignment.BottomCenter -> 0.5f
        else -> 1f
    }
    val verticalAlignFraction = when (alignment) {
        Alignment.TopStart, Alignment.TopCenter, Alignment.TopEnd -> 0f
        Alignment.CenterStart, Alignment.Center, Alignment.CenterEnd -> 0.5f
        else -> 1f
    }
    val dx = (viewWidth - scaledWidth) * horizontalAlignFraction
    val dy = (viewHeight - scaledHeight) * verticalAlignFraction

    val matrix = Matrix()
    // Reset starts from identity before the scale and translation are set on this new matrix.
    matrix.reset()
    matrix.setScale(scale, scale)
    matrix.postTranslate(dx, dy)
    view.imageMatrix = matrix
    view.scaleType = ImageView.ScaleType.MATRIX
}
