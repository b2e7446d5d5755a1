/*
 * Builds the editor panel of a publish form: a white column holding a single-line title field, a
 * divider, a media upload grid and a fixed-height, multi-line content field. All text and media
 * state is hoisted. The panel only draws the values it is given and forwards every edit, removal,
 * move, preview and add request to the caller's callbacks. Optional focus and bring-into-view
 * requesters let the caller focus the title, or scroll the title, media grid or content into view.
 * When a requester is null, its modifier is left out.
 */
package com.telrelia.app.ui.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.ui.components.switchImeKeyboardType

/**
 * Shared accent: the cursor colour of both text fields and the accentColor passed to the media
 * grid.
 */
private val ThemeGreen = Color(0xFF42B983)
private val DividerColor = Color(0xFFF1F1F1)

// Editor column: single-line title field, a divider, the media upload grid and the content field.
@Composable
private fun PublishEditorPanel(
    title: String,
    content: String,
    images: List<PublishImageItem>,
    videos: List<PublishVideoItem>,
    imageUploading: Boolean,
    videoUploading: Boolean,
    onTitleChange: (String) -> Unit,
    onContentChange: (String) -> Unit,
    onContentFocused: () -> Unit = {},
    onContentBlurred: () -> Unit = {},
    onContentPositioned: (LayoutCoordinates) -> Unit = {},
    contentBringIntoViewRequester: BringIntoViewRequester? = null,
    titleFocusRequester: FocusRequester? = null,
    titleBringIntoViewRequester: BringIntoViewRequester? = null,
    mediaBringIntoViewRequester: BringIntoViewRequester? = null,
    onRemoveImage: (Int) -> Unit,
    onMoveImage: (Int, Int) -> Unit,
    onPreviewImage: (Int) -> Unit,
    onPreviewVideo: (Int) -> Unit,
    onRemoveVideo: (Int) -> Unit,
    onMoveVideo: (Int, Int) -> Unit,
    onAddImage: () -> Unit,
    onAddVideo: () -> Unit,
) {
    // Last focus state seen for the content field, kept across recompositions. It starts false, so
    // an unfocused event while already unfocused fires no callback. Only real transitions reach
    // onContentFocused or onContentBlurred.
    var contentFocused by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 11.dp, vertical = 11.dp),
    ) {
        // Controlled field: a keystroke only shows once the caller feeds the new string back as
        // title through onTitleChange.
        BasicTextField(
            value = title,
            onValueChange = onTitleChange,
            modifier = Modifier
                .fillMaxWidth()
                .switchImeKeyboardType(KeyboardType.Text)
                .padding(vertical = 8.dp)
                .then(
                    if (titleBringIntoViewRequester != null) {
                        // then(...) with a requester attaches it, so the caller's bringIntoView
                        // call scrolls this field into view.
                        Modifier.bringIntoViewRequester(titleBringIntoViewRequester)
                    } else {
                        // The bare Modifier companion adds nothing to the chain, so a null
                        // requester leaves the modifiers unchanged.
                        Modifier
                    }
                )
                .then(
                    if (titleFocusRequester != null) {
                        // Attaching the requester lets the caller move keyboard focus straight to
                        // the title.
                        Modifier.focusRequester(titleFocusRequester)
                    } else {
                        Modifier
                    }
                ),
            textStyle = TextStyle(color = Color(0xFF333333), fontSize = 17.sp),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Next,
            ),
            singleLine = true,
            cursorBrush = SolidColor(ThemeGreen),
            decorationBox = { innerTextField ->
                Box {
                    // The placeholder is drawn before innerTextField in the same Box, so the
                    // cursor and typed text paint on top of it. The placeholder disappears once
                    // title is non-empty.
                    if (title.isEmpty()) {
                        Text(text = "标题", color = Color(0xFF999999), fontSize = 17.sp)
                    }
                    innerTextField()
                }
            },
        )

        HorizontalDivider(color = DividerColor)

        // Arguments are passed by position, and several callbacks share the (Int) -> Unit type.
        // Reordering the grid's parameters would silently rewire callbacks instead of failing to
        // compile. Note the image and video callbacks follow the same remove, move, preview order.
        PublishMediaUploadGrid(
            images,
            videos,
            imageUploading,
            videoUploading,
            onRemoveImage,
            onMoveImage,
            onPreviewImage,
            onRemoveVideo,
            onMoveVideo,
            onPreviewVideo,
            onAddImage,
            onAddVideo,
            Modifier
                .padding(top = 6.dp)
                .then(
                    if (mediaBringIntoViewRequester != null) {
                        // Lets the caller scroll the whole media grid, including its 6dp top
                        // padding, into view.
                        Modifier.bringIntoViewRequester(mediaBringIntoViewRequester)
                    } else {
                        Modifier
                    }
                ),
            5,
            3,
            addVideoText = "+\u6700\u591a\u4e0a\u4f203\u4e2a\u89c6\u9891",
            accentColor = ThemeGreen,
        )

        // Reports focus gained / lost transitions of the content field.
        val onContentFocusChanged = remember(onContentFocused, onContentBlurred) {
            { focusState: FocusState ->
                if (focusState.isFocused && !contentFocused) {
                    // Fires only on an unfocused-to-focused transition, checked against the value
                    // recorded at the previous event.
                    onContentFocused()
                } else if (!focusState.isFocused && contentFocused) {
                    // The mirror case: this fires only when focus is lost after the field was
                    // focused.
                    onContentBlurred()
                }
                // Updated after the callbacks so they run against the old value. The remember
                // block reads this delegated state on each call, so it never sees a stale value.
                contentFocused = focusState.isFocused
            }
        }

        // Modifier order matters here. onGloballyPositioned sits outside height, border and the
        // inner padding, so it reports the 140dp bordered box without the 8dp top gap. With 8dp
        // padding on each side, the text area is 124dp tall, about five lines at 22sp line height
        // before content scrolls.
        BasicTextField(
            value = content,
            onValueChange = onContentChange,
            modifier = Modifier
                .fillMaxWidth()
                .switchImeKeyboardType(KeyboardType.Text)
                .padding(top = 8.dp)
                .then(
                    if (contentBringIntoViewRequester != null) {
                        // Placed before height, so a bring-into-view request targets the full
                        // bordered box rather than just the text inside.
                        Modifier.bringIntoViewRequester(contentBringIntoViewRequester)
                    } else {
                        // With no requester, the chain continues unchanged.
                        Modifier
                    }
                )
                .onGloballyPositioned(onContentPositioned)
                .height(140.dp)
                .clip(RoundedCornerShape(5.dp))
                .border(1.dp, Color(0xFFECECEC), RoundedCornerShape(5.dp))
                .padding(8.dp)
                .onFocusChanged(onContentFocusChanged),
            textStyle = TextStyle(
                color = Color(0xFF333333),
                fontSize = 15.sp,
                lineHeight = 22.sp,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Default,
            ),
            cursorBrush = SolidColor(ThemeGreen),
            decorationBox = { innerTextField ->
                Box {
                    // Same placeholder layering as the title, shown only while content is empty.
                    if (content.isEmpty()) {
                        Text(text = "正文", color = Color(0xFF999999), fontSize = 15.sp)
                    }
                    innerTextField()
                }
            },
        )
    }
}
