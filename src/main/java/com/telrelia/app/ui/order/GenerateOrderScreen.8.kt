/*
 * Renders one labelled, single-line input for the order form: a grey label, a spacer, then a
 * bordered 44dp box holding a BasicTextField. The box registers a bring-into-view requester and
 * records its layout coordinates on every positioning pass, also forwarding them to an optional
 * caller callback. When focus arrives, the latest coordinates and requester go to an optional
 * FormImeScrollHost. When focus leaves, the host is told the field blurred.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.components.switchImeKeyboardType

/**
 * Not private, unlike Line; here it colours the text cursor.
 */
val Green = Color(0xFF11B658)
private val Line = Color(0xFFEEEEEE)

@Composable
private fun OrderField(
    label: String,
    value: String,
    keyboardType: KeyboardType,
    placeholder: String = "请输入",
    focusRequester: FocusRequester? = null,
    bringIntoViewRequester: BringIntoViewRequester? = null,
    imeScrollHost: FormImeScrollHost? = null,
    onPositioned: ((LayoutCoordinates) -> Unit)? = null,
    onValueChange: (String) -> Unit,
) {
    // Built for every field so there is always a requester to attach; it is used only when the
    // caller passes none.
    val focusBringRequester = remember { BringIntoViewRequester() }
    val requester = bringIntoViewRequester ?: focusBringRequester
    var focused by remember { mutableStateOf(false) }
    // Holds the last positioned coordinates; stays null until the first layout pass, so a focus
    // before that hands the host null coordinates.
    var coordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Keyed on onPositioned so a new caller callback produces a new lambda instead of calling the
    // stale one.
    val handlePositioned = remember(onPositioned) {
        { coords: LayoutCoordinates ->
            coordinates = coords
            onPositioned?.invoke(coords)
        }
    }
    Text(label, color = Color(0xFF666666), fontSize = 14.sp)
    Spacer(Modifier.height(6.dp))
    Box(
        Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(requester)
            .onGloballyPositioned(handlePositioned)
            .height(44.dp)
            .border(1.dp, Line, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .switchImeKeyboardType(keyboardType)
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .onFocusChanged { state ->
                    // Notify the scroll host only on focus transitions, not on every focus event
                    if (state.isFocused && !focused) {
                        if (imeScrollHost != null) {
                            imeScrollHost.onFieldFocused(
                                bringIntoViewRequester = requester,
                                coordinates = coordinates,
                            )
                        }
                    } else if (!state.isFocused && focused) {
                        if (imeScrollHost != null) {
                            imeScrollHost.markBlurred()
                        }
                    }
                    // Must run after the comparisons above; updating first would make every event
                    // look like no change, and the host would never be notified.
                    focused = state.isFocused
                },
            textStyle = TextStyle(color = Color(0xFF1D232F), fontSize = 15.sp),
            singleLine = true,
            cursorBrush = SolidColor(Green),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = if (keyboardType == KeyboardType.Decimal) ImeAction.Next else ImeAction.Done,
            ),
            decorationBox = { inner ->
                if (value.isEmpty()) Text(placeholder, color = Color(0xFF9CA1AB), fontSize = 15.sp)
                inner()
            },
        )
    }
}
