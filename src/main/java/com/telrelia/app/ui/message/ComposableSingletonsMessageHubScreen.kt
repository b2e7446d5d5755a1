/*
 * Keeps three parameterless composable lambdas as fields of one singleton object, so each is
 * created once and shared by every caller. They are a title text, a vector settings icon and an
 * image icon. None reads state, and all take their colour from TitleColor, so changing that value
 * restyles the whole set.
 */
package com.telrelia.app.ui.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrelia.app.R

/** Static composable lambdas used by the message hub screen. */
internal object ComposableSingletonsMessageHubScreen {

    // Screen title.
    @JvmField
    val `lambda--1476366945`: @Composable() () -> Unit = @Composable {
        // The size is in sp, so the title grows with the system font scale, while both icons stay
        // at a fixed 22 dp.
        Text(
            text = "消息",
            color = TitleColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    // Message settings icon.
    @JvmField
    val `lambda--252919704`: @Composable() () -> Unit = @Composable {
        // Uses a Material vector with Icon's own tint instead of a drawable with a ColorFilter.
        // The 22 dp size matches the image icon below.
        Icon(
            imageVector = Icons.Outlined.Settings,
            contentDescription = "消息设置",
            modifier = Modifier.size(22.dp),
            tint = TitleColor
        )
    }

    // "Mark all as read" icon.
    @JvmField
    val `lambda--29911631`: @Composable() () -> Unit = @Composable {
        // Uses the same drawable, size, scaling and tint as the icon in the message center object.
        // The two copies are separate, so a change to one does not reach the other.
        Image(
            painter = painterResource(id = R.drawable.ic_message_mark_all_read),
            contentDescription = "全部已读",
            modifier = Modifier.size(22.dp),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(TitleColor)
        )
    }
}
