/*
 * Lets Compose-style image settings drive loading into a classic ImageView with Coil.
 * toImageViewScaleType maps a ContentScale to the closest ScaleType. loadIntoImageView copies an
 * existing ImageRequest, points it at the view and enqueues it on the context's Coil image loader.
 * It returns the Disposable, which can cancel the load.
 */
package com.telrelia.app.ui.components

import android.content.Context
import android.widget.ImageView
import androidx.compose.ui.layout.ContentScale
import coil.Coil
import coil.request.Disposable
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/**
 * Every other ContentScale, such as Fit, FillWidth, FillHeight or None, falls back to FIT_CENTER.
 */
fun ContentScale.toImageViewScaleType(): ImageView.ScaleType = when (this) {
    ContentScale.Crop -> ImageView.ScaleType.CENTER_CROP
    ContentScale.FillBounds -> ImageView.ScaleType.FIT_XY
    ContentScale.Inside -> ImageView.ScaleType.CENTER_INSIDE
    else -> ImageView.ScaleType.FIT_CENTER
}

fun loadIntoImageView(
    context: Context,
    request: ImageRequest,
    imageView: ImageView,
    onSuccess: ((SuccessResult) -> Unit)? = null,
    onError: (() -> Unit)? = null
): coil.request.Disposable {
    // Passing the original sizeResolver again keeps the request's own sizing instead of one
    // implied by the new view target.
    val builder = request.newBuilder().target(imageView).size(request.sizeResolver)
    // When neither callback is given, no listener is set here.
    if (onSuccess != null || onError != null) {
        builder.listener(object : ImageRequest.Listener {
            override fun onStart(request: ImageRequest) {}
            override fun onSuccess(request: ImageRequest, result: SuccessResult) { onSuccess?.invoke(result) }
            // The ErrorResult is dropped. Because start and cancel are ignored, a cancelled load
            // calls neither callback.
            override fun onError(request: ImageRequest, result: ErrorResult) { onError?.invoke() }
            override fun onCancel(request: ImageRequest) {}
        })
    }
    return Coil.imageLoader(context).enqueue(builder.build())
}
