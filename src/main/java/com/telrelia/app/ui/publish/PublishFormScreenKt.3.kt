/*
 * Renders a capsule-shaped input for decimal numbers, with centred dark text and a grey hint shown
 * while the value is empty. The field remembers its last focus state, so callers are told once
 * when focus arrives and once when it leaves, not on every focus event.
 */
package com.telrelia.app.ui.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.ui.components.switchImeKeyboardType

private val ThemeGreen = Color(0xFF42B983)
private val Placeholder = Color(0xFFB7B7B7)

// 框式数字输入：居中、深色大字、灰色胶囊
@Composable
private fun PillNumberField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    onFocusLost: () -> Unit,
    onFocusGained: (() -> Unit)? = null,
    externalFocusRequester: FocusRequester? = null
) {
    // Previous focus state, kept across recompositions. It starts false, so the first unfocused
    // event after the field attaches triggers neither onFocusLost nor onFocusGained.
    var wasFocused by remember { mutableStateOf(false) }
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = TextStyle(color = Color(0xFF333333), fontSize = 15.sp, textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        cursorBrush = SolidColor(ThemeGreen),
        modifier = Modifier
            .width(88.dp)
            .height(29.dp)
            .switchImeKeyboardType(KeyboardType.Decimal)
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xFFF7F7F7))
            .padding(horizontal = 8.dp, vertical = 0.dp)
            .then(if (externalFocusRequester != null) Modifier.focusRequester(externalFocusRequester) else Modifier)
            .onFocusChanged { state ->
                // Detect 获得焦点 (transition from unfocused to focused)
                if (state.isFocused && !wasFocused && onFocusGained != null) {
                    // Runs only on the change from unfocused to focused. Further focused events
                    // while wasFocused is already true are ignored.
                    onFocusGained()
                }
                // Detect 失去焦点 (transition from focused to unfocused)
                if (wasFocused && !state.isFocused) {
                    // Runs only on the change from focused to unfocused, so a field that was never
                    // focused never reports a loss.
                    onFocusLost()
                }
                // Updated after both checks, because each check compares the new state with the
                // old one. Setting it earlier would stop both callbacks from ever firing.
                wasFocused = state.isFocused
            },
        decorationBox = { inner ->
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The hint is drawn only while value is empty, centred in the same Box as the
                // typed text.
                if (value.isEmpty()) {
                    Text(text = placeholder, color = Placeholder, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Drawn after the hint so the editable text and cursor appear on top of it.
                inner()
            }
        }
    )
}
