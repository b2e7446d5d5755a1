/*
 * Builds list status text. An empty list shows the caller's text unless NetworkUnavailableNotifier
 * reports a recent failure, in which case its last message is shown instead. Error text falls back
 * to a default when blank. Both paths pass through sanitizeUserFacingErrorMessage before display.
 */
package com.telrelia.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.NetworkUnavailableNotifier
import com.telrelia.app.data.api.sanitizeUserFacingErrorMessage

fun listEmptyStatusText(emptyText: String): String =
    if (NetworkUnavailableNotifier.recentFailure()) {
        NetworkUnavailableNotifier.lastMessage()
    } else {
        emptyText
    }

@Composable
fun ListEmptyStatusText(
    emptyText: String,
    modifier: Modifier = Modifier,
    color: Color = Color(0xFF999999),
    fontSize: TextUnit = 14.sp,
    textAlign: TextAlign? = null,
) {
    Text(
        text = sanitizeUserFacingErrorMessage(listEmptyStatusText(emptyText)),
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        textAlign = textAlign,
    )
}

@Composable
fun ListErrorStatusText(
    message: String,
    modifier: Modifier = Modifier,
    fallback: String = "加载失败",
    color: Color = Color(0xFF999999),
    fontSize: TextUnit = 14.sp,
    textAlign: TextAlign? = null,
) {
    // Sanitizing before the blank check means a message that is empty, or blank after sanitizing,
    // shows the fallback, for example 加载失败.
    val safeMessage = sanitizeUserFacingErrorMessage(message)
    Text(
        text = safeMessage.ifBlank { fallback },
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        textAlign = textAlign,
    )
}
