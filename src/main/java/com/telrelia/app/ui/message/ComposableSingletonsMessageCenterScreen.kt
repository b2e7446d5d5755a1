/*
 * Keeps one parameterless composable lambda as a field of a singleton object, so every caller gets
 * the same instance. It draws one fixed icon and reads no state.
 */
package com.telrelia.app.ui.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.telrelia.app.R

/** Static composable lambdas used by the message center screen. */
internal object ComposableSingletonsMessageCenterScreen {

    // "Mark all as read" icon.
    @JvmField
    val `lambda-1625163882`: @Composable() () -> Unit = @Composable {
        // Draws the drawable in a fixed 22 dp square. Fit scaling keeps its aspect ratio, and the
        // TitleColor tint recolours every opaque pixel, so the resource's own colours never show.
        Image(
            painter = painterResource(id = R.drawable.ic_message_mark_all_read),
            contentDescription = "全部已读",
            modifier = Modifier.size(22.dp),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(TitleColor)
        )
    }
}
