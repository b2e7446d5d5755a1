/*
 * Builds two private pieces of an order form: a labeled single-line input field and a selectable
 * delivery tab. The field takes its text from the caller, sends edits and focus changes back, and
 * attaches the caller's focus and bring-into-view requesters so the caller can move focus and
 * scroll it into view. The tab only draws an active or inactive look and forwards taps.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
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
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.ui.components.FormImeScrollHost

/**
 * Accent colour for the active tab's text.
 */
private val Green = Color(0xFF11B658)

/**
 * The field holds no text of its own: what it shows changes only when the caller passes a new
 * value after onValueChange, so with the default no-op callback typed input is dropped.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable private fun OrderField(
    label: String,
    value: String,
    keyboardType: KeyboardType,
    hint: String,
    focusRequester: FocusRequester,
    bringIntoViewRequester: BringIntoViewRequester,
    imeHost: FormImeScrollHost,
    onFocusChanged: (Boolean) -> Unit,
    onValueChange: (String) -> Unit = {},
) {
    // Latest layout position of the field, replaced on every layout pass; null until the field is
    // first placed.
    var fieldCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    Column {
        com.telrelia.app.ui.components.FormFieldLabel(label)
        // Focus gain and loss reach the caller as true and false, and singleLine keeps Enter from
        // adding a newline.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth()
                .focusRequester(focusRequester)
                .bringIntoViewRequester(bringIntoViewRequester)
                .onFocusChanged { onFocusChanged(it.isFocused) }
                .onGloballyPositioned { fieldCoords = it },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            decorationBox = { inner ->
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                    // Placeholder shown while the field is empty
                    if (value.isEmpty()) {
                        Text(hint, color = Color(0xFFBBBBBB), fontSize = 15.sp)
                    }
                    // The inner text is drawn after the hint, so the cursor shows on top of it at
                    // the same start alignment.
                    inner()
                }
            },
        )
    }
}
