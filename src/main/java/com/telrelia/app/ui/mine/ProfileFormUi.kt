/*
 * Provides the shared Compose pieces of a profile-edit form: input sanitizers and validators,
 * labelled rows, a right-aligned inline text input, read-only value text, a footer action button
 * and a bottom-sheet option picker. Screens place either ProfileInlineInput or ProfileValueText
 * inside ProfileFormRow, and use ProfileOptionSheet for rows that pick from a list. The inline
 * input reports focus through onFocus, both from pointer taps and from focus transitions, and can
 * share a bring-into-view requester with its caller. The footer button pads itself by keyboard and
 * navigation-bar insets so it stays visible above both. The option sheet is shown and hidden
 * entirely by the caller's visible flag.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrelia.app.data.api.ProfileOption
import com.telrelia.app.ui.components.switchImeKeyboardType

/**
 * Public, unlike the other colours, and used here for the cursor, the footer button and the
 * selected option text.
 */
val ProfileThemeGreen = Color(0xFF42B983)
private val RowDivider = Color(0xFFEEF1F5)
private val LabelColor = Color(0xFF2B3240)
private val ValueColor = Color(0xFF2C3443)
private val HintColor = Color(0xFF9AA3B2)
private val ArrowColor = Color(0xFFA8B1BD)

fun sanitizeProfileName(raw: String, maxLen: Int = 30): String =
    raw.replace(Regex("[^\\u4e00-\\u9fa5A-Za-z0-9]"), "").take(maxLen)

/**
 * Same filtering as sanitizeProfileName but also keeps underscores, with a shorter default limit,
 * e.g. "ab_c-d" becomes "ab_cd".
 */
fun sanitizeUsername(raw: String, maxLen: Int = 10): String =
    raw.replace(Regex("[^\\u4e00-\\u9fa5A-Za-z0-9_]"), "").take(maxLen)

/**
 * Anchored with ^…$ and +, so a match needs the whole string to consist of allowed characters; the
 * empty string never matches and is handled by the validators instead.
 */
private val NAME_REGEX = Regex("^[\\u4e00-\\u9fa5A-Za-z0-9]+$")
private val USERNAME_REGEX = Regex("^[\\u4e00-\\u9fa5A-Za-z0-9_]+$")
/**
 * Also allows the two dot characters · and •, which the name sanitizers would strip.
 */
private val REAL_NAME_REGEX = Regex("^[\\u4e00-\\u9fa5A-Za-z0-9·•]+$")

/**
 * Trims first, so surrounding spaces are tolerated while inner ones fail: " Tom " is valid, "Tom
 * Lee" is not. Blank input counts as valid, so this check never enforces that a value is present.
 */
fun isValidProfileName(value: String): Boolean {
    val trimmed = value.trim()
    return trimmed.isEmpty() || NAME_REGEX.matches(trimmed)
}

/**
 * Same rule as isValidProfileName with underscores allowed; blank input returns true.
 */
fun isValidUsername(value: String): Boolean {
    val trimmed = value.trim()
    return trimmed.isEmpty() || USERNAME_REGEX.matches(trimmed)
}

/**
 * Same rule with the dot characters allowed; blank input returns true.
 */
fun isValidRealName(value: String): Boolean {
    val trimmed = value.trim()
    return trimmed.isEmpty() || REAL_NAME_REGEX.matches(trimmed)
}

@Composable
fun ProfileSectionTitle(text: String) {
    Text(
        text = text,
        color = Color(0xFF1F2532),
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 8.dp, bottom = 10.dp)
    )
}

/**
 * Lays out a label (with a red asterisk when required) on the left and caller content on the
 * right, with an optional arrow and a divider underneath. The whole row becomes clickable only
 * when onClick is non-null.
 */
@Composable
fun ProfileFormRow(
    label: String,
    required: Boolean = false,
    showArrow: Boolean = false,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (required) Text("*", color = Color(0xFFE55C5C), fontSize = 15.sp)
                Text(label, color = LabelColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            // weight(1f, fill = false) limits the right side to the width left over after the
            // label without forcing it to fill that space, so the label is never pushed out.
            Row(
                modifier = Modifier.weight(1f, fill = false),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End
            ) {
                // The inner weight makes the content yield width to the arrow, so a long value is
                // clipped or ellipsized while the arrow stays visible.
                Box(modifier = Modifier.weight(1f, fill = false)) {
                    content()
                }
                if (showArrow) {
                    Text("›", color = ArrowColor, fontSize = 18.sp, modifier = Modifier.padding(start = 4.dp))
                }
            }
        }
        HorizontalDivider(color = RowDivider)
    }
}

@Composable
fun ProfileInlineInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    bringIntoViewRequester: BringIntoViewRequester? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Done,
    onFocus: (() -> Unit)? = null,
    onFocusLost: (() -> Unit)? = null
) {
    // When the caller passes no requester a local one is used, so the bringIntoViewRequester
    // modifier is always attached.
    val localBringIntoViewRequester = remember { BringIntoViewRequester() }
    val requester = bringIntoViewRequester ?: localBringIntoViewRequester
    // Last known focus; compared in onFocusChanged to detect transitions and read by the pointer
    // loop.
    val focusState = remember { mutableStateOf(false) }
    // pointerInput(Unit) starts its coroutine once and never restarts it, so these updated-state
    // wrappers let it see the latest callback and focus flag instead of values captured at first
    // composition.
    val currentOnFocus by rememberUpdatedState(onFocus)
    val currentFocus by rememberUpdatedState(focusState.value)
    val interactionSource = remember { MutableInteractionSource() }

    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .switchImeKeyboardType(keyboardType)
            // A tap on an unfocused field reports focus before the focus change arrives.
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // Watching the Final pass with changedToUpIgnoreConsumed still sees the
                        // finger lifting after the text field has consumed the tap.
                        val event = awaitPointerEvent(pass = PointerEventPass.Final)
                        val hasUpChange = event.changes.any { it.changedToUpIgnoreConsumed() }
                        // Only an unfocused field reacts. Because onFocusChanged also calls
                        // onFocus when focus arrives, one tap can invoke it both here and there.
                        if (hasUpChange && !currentFocus) {
                            currentOnFocus?.invoke()
                        }
                    }
                }
            }
            .bringIntoViewRequester(requester)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { state ->
                if (state.isFocused && !focusState.value) {
                    currentOnFocus?.invoke()
                } else if (!state.isFocused && focusState.value && onFocusLost != null) {
                    onFocusLost.invoke()
                }
                // Written after the checks so the comparisons above see the previous state.
                focusState.value = state.isFocused
            },
        textStyle = TextStyle(color = ValueColor, fontSize = 15.sp, textAlign = TextAlign.End),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        singleLine = true,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(ProfileThemeGreen),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterEnd) {
                // The placeholder sits under the inner field in the same box and shows whenever
                // the value is blank, including whitespace-only text.
                if (value.isBlank()) {
                    Text(placeholder, color = HintColor, fontSize = 15.sp, textAlign = TextAlign.End)
                }
                inner()
            }
        }
    )
}

/**
 * Shows the placeholder in the hint colour when the value is blank, on a single line with an
 * ellipsis on overflow.
 */
@Composable
fun ProfileValueText(value: String, placeholder: String) {
    Text(
        text = value.ifBlank { placeholder },
        color = if (value.isBlank()) HintColor else ValueColor,
        fontSize = 15.sp,
        textAlign = TextAlign.End,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * A pill-shaped action button on a white strip that can report its laid-out coordinates through
 * onPositioned.
 */
@Composable
fun ProfileFooterButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onPositioned: ((LayoutCoordinates) -> Unit)? = null
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars))
            .then(
                if (onPositioned != null) Modifier.onGloballyPositioned(onPositioned)
                else Modifier
            )
            .padding(horizontal = 11.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // A 999dp corner radius is clamped to half the 42dp height, which gives fully rounded
        // ends.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .background(
                    color = ProfileThemeGreen.copy(alpha = if (enabled) 1f else 0.55f),
                    shape = RoundedCornerShape(999.dp)
                )
                .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
            contentAlignment = Alignment.Center
        ) {
            Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Returns before composing anything while visible is false, so the sheet state is remembered
 * afresh each time it opens. skipPartiallyExpanded makes it open fully.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun ProfileOptionSheet(
    visible: Boolean,
    title: String,
    options: List<ProfileOption>,
    selectedId: Int,
    onDismiss: () -> Unit,
    onPick: (ProfileOption) -> Unit
) {
    if (!visible) return
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(title, color = Color(0xFF1F2633), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // The close mark calls the same onDismiss as a swipe down or a tap outside the
                // sheet.
                Text(
                    "×",
                    color = Color(0xFF222222),
                    fontSize = 28.sp,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 16.dp)
                        .clickable(onClick = onDismiss)
                )
            }
            HorizontalDivider(color = RowDivider)
            // The list is always 320dp tall and scrolls, whatever the number of options.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(320.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                options.forEach { option ->
                    val selected = option.id == selectedId
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (selected) Color(0xFFEAF9F2) else Color.Transparent)
                            .clickable {
                                // The pick is delivered before onDismiss, and the sheet closes
                                // only when the caller sets visible to false.
                                onPick(option)
                                onDismiss()
                            }
                            .padding(14.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            option.name,
                            color = if (selected) ProfileThemeGreen else ValueColor,
                            fontSize = 15.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                        )
                    }
                    HorizontalDivider(color = Color(0xFFF0F2F6))
                }
            }
        }
    }
}
