/*
 * Draws a white, full-width panel of five stacked rows for the publish form: a title or error
 * line, two read-only number-and-text rows, a tag input, and a category row with two inputs. The
 * panel holds no state of its own. Every shown value comes from the caller, and every edit, Done
 * action, clear tap and row click goes back through a callback. Optional BringIntoViewRequester
 * and FocusRequester parameters let the caller scroll a row into view or move the cursor. Position
 * callbacks report the layout coordinates of the tag and category rows on each layout pass.
 */
package com.telrelia.app.ui.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 元信息面板：白底纵向排列的各行 */
@Composable
private fun PublishMetaPanel(
    label: String,
    count: Int,
    value: String,
    maxCount: Int,
    hint: String,
    subtitle: String,
    suffix: String,
    onLabelClick: () -> Unit,
    onValueClick: () -> Unit,
    /** 标题行校验错误 */
    error: String = "",
    /** 是否展开（展开时标题行可点） */
    expanded: Boolean = false,
    onTrailingClick: () -> Unit = {},
    labelRequester: BringIntoViewRequester? = null,
    valueRequester: BringIntoViewRequester? = null,
    suffixRequester: BringIntoViewRequester? = null,
    /** 编辑态聚焦请求器 */
    hintFocus: FocusRequester? = null,
    countFocus: FocusRequester? = null,
    valueFocus: FocusRequester? = null,
    /** 标签行布局位置回调 */
    onLabelPositioned: ((LayoutCoordinates) -> Unit)? = null,
    /** 类别行布局位置回调 */
    onSuffixPositioned: ((LayoutCoordinates) -> Unit)? = null,
    onHintChange: (String) -> Unit,
    onHintDone: () -> Unit,
    onHintClear: () -> Unit = {},
    onSubtitleChange: (String) -> Unit,
    onSubtitleDone: () -> Unit,
    onSuffixChange: (String) -> Unit,
    onSuffixDone: () -> Unit,
    onSuffixClear: () -> Unit = {},
) {
    // Horizontal padding of 11dp is applied inside the white background, so the background spans
    // the full width while the row content is inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 11.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        /** 标题行：仅展开时可点 */
        MetaRow(onClick = if (expanded) onTrailingClick else null) {
            // isNotBlank means an error made only of spaces counts as no error, and the normal
            // "描述" title is shown instead.
            if (error.isNotBlank()) {
                // weight(1f) gives the error text the rest of the row so a long message is cut
                // with an ellipsis on one line rather than pushing past the edge.
                Text(
                    error,
                    color = RedranRed,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            } else {
                Text("描述", color = RedranBody, fontSize = 14.sp, maxLines = 1)
                // The weighted spacer takes the free width after the title, keeping the title
                // pinned to the start as the error text would be.
                Spacer(Modifier.weight(1f))
                Spacer(Modifier.width(2.dp))
            }
        }

        /** 描述数行：始终可点 */
        MetaRow(onClick = onLabelClick) {
            // The count is shown as its decimal string with no formatting, for example 0 or 12.
            Text(
                "$count",
                color = RedranBody,
                fontSize = 14.sp,
            )
            Spacer(Modifier.width(10.dp))
            // The label takes the remaining width after the count and its 10dp gap, so only the
            // label is truncated when space runs out.
            Text(
                label,
                color = RedranBody,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }

        /** 值行：始终可点 */
        MetaRow(
            onClick = onValueClick,
            modifier = if (labelRequester != null) Modifier.bringIntoViewRequester(labelRequester) else Modifier,
        ) {
            // maxCount is shown the same way as count in the row above, as its plain decimal
            // string.
            Text(
                "$maxCount",
                color = RedranBody,
                fontSize = 14.sp,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                value,
                color = RedranBody,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }

        /** 标签行：标签输入框，并上报布局位置 */
        MetaRow(
            modifier = Modifier
                .then(if (valueRequester != null) Modifier.bringIntoViewRequester(valueRequester) else Modifier)
                .onGloballyPositioned(remember<(LayoutCoordinates) -> Unit>(onLabelPositioned) { { onLabelPositioned?.invoke(it) } }),
        ) {
            // The tag field is single-line and controlled: it shows hint and only reports edits
            // through onHintChange, so the text changes only when the caller passes a new hint
            // back.
            BasicTextField(
                value = hint,
                onValueChange = onHintChange,
                singleLine = true,
                textStyle = TextStyle(color = RedranBody, fontSize = 14.sp),
                cursorBrush = SolidColor(RedranBody),
                modifier = (hintFocus?.let { Modifier.focusRequester(it) } ?: Modifier)
                    .weight(1f),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { onHintDone() }),
                decorationBox = { innerTextField ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The weighted Box holds both the placeholder and the real text field in
                        // the same place, so the field keeps its width and the clear mark stays at
                        // the end of the row.
                        Box(Modifier.weight(1f)) {
                            // The placeholder is drawn only while hint is empty and sits behind
                            // innerTextField, so it disappears as soon as a character is typed.
                            if (hint.isEmpty()) Text("标签（点此输入）", color = RedranHint, fontSize = 14.sp, maxLines = 1)
                            innerTextField()
                        }
                        // The clear mark appears only when there is text to clear. Tapping it
                        // calls onHintClear without changing the text itself, so the caller must
                        // reset hint.
                        if (hint.isNotEmpty()) {
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "×",
                                color = RedranBody,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier
                                    .padding(start = 6.dp, end = 2.dp)
                                    .noRipple { onHintClear() },
                            )
                        }
                    }
                },
            )
        }

        /** 类别行：类别与后缀两个输入框，并上报布局位置 */
        val suffixTrailingMod = Modifier
            .then(suffixRequester?.let { Modifier.bringIntoViewRequester(it) } ?: Modifier)
            .onGloballyPositioned(remember<(LayoutCoordinates) -> Unit>(onSuffixPositioned) { { onSuffixPositioned?.invoke(it) } })
        // The positioned callback is wrapped in remember keyed on onSuffixPositioned, so the
        // onGloballyPositioned modifier keeps the same lambda across recompositions until the
        // caller passes a different callback. A null callback makes the wrapper do nothing.
        MetaRow(
            expanded = false,
            modifier = suffixTrailingMod,
        ) {
            // The category field has countFocus attached when one is given. Without a requester it
            // gets a plain Modifier, and weight(1f) shares the row with the suffix field.
            BasicTextField(
                value = subtitle,
                onValueChange = onSubtitleChange,
                singleLine = true,
                textStyle = TextStyle(color = RedranBody, fontSize = 14.sp),
                cursorBrush = SolidColor(RedranBody),
                modifier = (countFocus?.let { Modifier.focusRequester(it) } ?: Modifier)
                    .weight(1f),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { onSubtitleDone() }),
                decorationBox = { innerTextField ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) {
                            // This placeholder uses the lighter body colour, unlike the tag
                            // placeholder, and is likewise shown only while subtitle is empty.
                            if (subtitle.isEmpty()) Text("类别（可编辑）", color = RedranBodyLight, fontSize = 14.sp, maxLines = 1)
                            innerTextField()
                        }
                        // The clear mark is shown only while subtitle has text, and tapping it
                        // calls onSuffixClear.
                        if (subtitle.isNotEmpty()) {
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "×",
                                color = RedranBody,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier
                                    .padding(start = 6.dp, end = 2.dp)
                                    .noRipple { onSuffixClear() },
                            )
                        }
                    }
                },
            )
            // Both inputs in this row have weight 1f, so after this fixed 10dp gap they split the
            // remaining width evenly.
            Spacer(Modifier.width(10.dp))
            // The suffix field has no decorationBox, so it shows no placeholder and no clear mark.
            // An empty suffix appears as a blank area with only the cursor when focused. Done
            // calls onSuffixDone.
            BasicTextField(
                value = suffix,
                onValueChange = onSuffixChange,
                singleLine = true,
                textStyle = TextStyle(color = RedranBody, fontSize = 14.sp),
                cursorBrush = SolidColor(RedranBody),
                modifier = (valueFocus?.let { Modifier.focusRequester(it) } ?: Modifier)
                    .weight(1f),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { onSuffixDone() }),
            )
        }
    }
}
