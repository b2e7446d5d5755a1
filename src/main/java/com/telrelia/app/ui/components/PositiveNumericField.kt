/*
 * Renders a single-line text field with a decimal keyboard type, a placeholder shown while the
 * value is empty, and scrolling when the field gains focus. The pointer handler and the focus
 * handler read the scroll callback and the focus flag through rememberUpdatedState holders, so the
 * pointer coroutine, which never restarts, always sees the latest values. When the field gains
 * focus, it runs the caller's scroll callback or, if there is none, a delayed bring-into-view
 * request. onBlur fires on each transition from focused to unfocused.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 「正实数」输入框：
 * - 使用 [switchImeKeyboardType] 切换为小数键盘
 * - 聚焦时执行 [onFocusScroll]，或在未提供时滚动到可见区域；失去焦点时回调 [onBlur]
 */
@Composable
fun PositiveNumericField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    onBlur: () -> Unit,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Start,
    fontSize: TextUnit = 17.sp,
    textColor: Color = Color(0xFF333333),
    placeholderColor: Color = Color(0xFFB7B7B7),
    cursorColor: Color = Color(0xFF42B983),
    bringIntoViewOnFocus: Boolean = true,
    focusRequester: FocusRequester? = null,
    bringIntoViewRequester: BringIntoViewRequester? = null,
    onFocusScroll: (() -> Unit)? = null,
    onGloballyPositioned: ((LayoutCoordinates) -> Unit)? = null,
) {
    // A local requester is always remembered, so requester stays stable across recompositions when the
    // caller passes none; a requester from the caller takes precedence.
    val localRequester = remember { BringIntoViewRequester() }
    val requester = bringIntoViewRequester ?: localRequester
    val scope = rememberCoroutineScope()
    // Holds the previous focus state, so onFocusChanged, which can fire again with an unchanged
    // state, acts only on a real gain or loss of focus.
    var wasFocused by remember { mutableStateOf(false) }
    val isRightAligned = textAlign == TextAlign.End || textAlign == TextAlign.Right
    val keyboardType = KeyboardType.Decimal
    // pointerInput is keyed on Unit and keeps its first lambda, so it must read these holders; the
    // captured parameters would stay at their values from the first composition.
    val onFocusScrollState = rememberUpdatedState(onFocusScroll)
    val wasFocusedState = rememberUpdatedState(wasFocused)
    val interactionSource = remember { MutableInteractionSource() }

    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .switchImeKeyboardType(keyboardType)
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees the down event before the text field handles it;
                        // the event is never consumed here, so taps still reach the field.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        if (event.changes.any { it.changedToDown() }) {
                            // A tap on a field that is already focused causes no focus change, so
                            // the custom scroll is repeated here; the first tap is handled by
                            // onFocusChanged, because wasFocused is still false then.
                            if (wasFocusedState.value && onFocusScrollState.value != null)
                                onFocusScrollState.value?.invoke()
                        }
                    }
                }
            }
            .then(
                if (bringIntoViewRequester != null || (onFocusScroll == null && bringIntoViewOnFocus)) {
                    // Attached only when the caller gave a requester or the default
                    // bring-into-view path can run; with onFocusScroll set and no requester,
                    // nothing is attached.
                    Modifier.bringIntoViewRequester(requester)
                } else {
                    Modifier
                },
            )
            .then(
                if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier,
            )
            .then(
                if (onGloballyPositioned != null) Modifier.onGloballyPositioned(onGloballyPositioned) else Modifier,
            )
            .onFocusChanged { focusState ->
                if (focusState.isFocused && !wasFocused) {
                    // A custom callback wins over bringIntoViewOnFocus, so when both are set only
                    // the callback runs.
                    val customScroll = onFocusScrollState.value
                    when {
                        customScroll != null -> customScroll()
                        // This runs in the composition-scoped coroutine, so the delayed
                        // bringIntoView is cancelled if the field leaves composition within the
                        // 300 ms.
                        bringIntoViewOnFocus -> scope.launch {
                            delay(300)
                            requester.bringIntoView()
                        }
                    }
                }
                // 失去焦点 → 回调 onBlur
                if (wasFocused && !focusState.isFocused) {
                    onBlur()
                }
                // This is updated last, so both checks above compare against the previous state;
                // moving it earlier would suppress both branches.
                wasFocused = focusState.isFocused
            },
        textStyle = TextStyle(
            color = textColor,
            fontSize = fontSize,
            textAlign = textAlign,
        ),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(cursorColor),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = if (isRightAligned) Alignment.CenterEnd
                else Alignment.CenterStart,
            ) {
                // The placeholder shares the Box and its alignment with the text, and it
                // disappears as soon as value has one character.
                if (value.isEmpty()) {
                    Text(
                        placeholder,
                        color = placeholderColor,
                        fontSize = fontSize,
                        textAlign = textAlign,
                    )
                }
                // BasicTextField requires innerTextField to be called once; calling it after the
                // placeholder draws the text and cursor above it.
                innerTextField()
            }
        },
    )
}
