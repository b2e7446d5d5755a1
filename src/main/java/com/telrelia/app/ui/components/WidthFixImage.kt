/*
 * Shows a remote image at full width, with its height following the image's real aspect ratio. The
 * box first takes the ratio cached for this URL, or the given default, and the success callback
 * then measures the loaded drawable. It stores that ratio in the shared cache and in local state,
 * and the state change resizes the box. The rounded clip and the background colour fill the area
 * until the image arrives.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.request.SuccessResult
import com.telrelia.app.media.mediaImageRequest
import java.util.concurrent.ConcurrentHashMap

// Aspect ratios measured from loaded images, keyed by URL, so later compositions start at the real size.
private val widthFixAspectRatioCache = ConcurrentHashMap<String, Float>()

@Composable
fun WidthFixImage(
    url: String,
    modifier: Modifier = Modifier,
    radius: Int = 10,
    aspectRatio: Float = 16f / 9f,
    backgroundColor: Color = Color(0xFFEEEEEE),
) {
    // The state is keyed on the URL, so a new URL starts again from its cached or default ratio;
    // with the default 16:9, a 360dp-wide box is 202.5dp tall.
    val ratio = remember(url) { mutableFloatStateOf(widthFixAspectRatioCache[url] ?: aspectRatio) }
    val context = LocalContext.current
    // When no request is built for the URL, the composable draws nothing, not even the placeholder
    // box.
    val request = remember(context, url) { mediaImageRequest(context, url) } ?: return
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(ratio.floatValue)
            .clip(RoundedCornerShape(radius.dp))
            .background(backgroundColor),
        contentAlignment = Alignment.TopStart,
    ) {
        // Fit keeps the whole image visible, so until the ratio updates it may sit letterboxed
        // over the background.
        MediaAsyncImage(
            request = request,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            onSuccess = { result: SuccessResult ->
                val w = result.drawable.intrinsicWidth
                val h = result.drawable.intrinsicHeight
                if (w > 0 && h > 0) {
                    // For example, an 800x600 image gives 1.333, which makes a 360dp-wide box
                    // 270dp tall.
                    val actual = w.toFloat() / h.toFloat()
                    widthFixAspectRatioCache[url] = actual
                    // The state is written only on an actual change, and that write is what
                    // resizes the box.
                    if (ratio.floatValue != actual) ratio.floatValue = actual
                }
            },
        )
    }
}
