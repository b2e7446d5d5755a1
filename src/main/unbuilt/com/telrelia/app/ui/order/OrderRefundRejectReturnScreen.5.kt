/*
 * Holds the small state-writing callbacks a refund form hands to its fields and layout modifiers,
 * plus a composable that fills a flow row with image thumbnails and an add tile. Positioning
 * callbacks pass layout coordinates either to a FormImeScrollHost or into a MutableState. The
 * focus handler later reads those stored field coordinates back and gives them to the host, so a
 * field's coordinates must be recorded before it gains focus or the host receives null. Text
 * callbacks write into state only when the new text fits its cap.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.publish.PublishImageItem

// Callbacks for the form fields, and the flow of uploaded image tiles with their add button.

internal fun onViewportPositioned(host: FormImeScrollHost, coords: LayoutCoordinates) {
    // Hands the viewport coordinates to the host each time the viewport is positioned, so the host
    // always holds the latest layout.
    host.setViewportCoords(coords)
}

internal fun onOpenClick(state: MutableState<Boolean>) {
    state.value = true
}

// Input beyond 64 characters is ignored.
internal fun onShortFieldChange(state: MutableState<String>, text: String) {
    // Over-long input leaves the previous value untouched rather than truncating it: 60 characters
    // plus a 10-character paste gives 70, so the 60-character text stays.
    if (text.length <= 64) {
        state.value = text
    }
}

internal fun onCoordsPositioned(state: MutableState<LayoutCoordinates?>, coords: LayoutCoordinates) {
    state.value = coords
}

// Scrolls the focused field into view above the IME, or releases it on blur.
internal fun onFieldFocusChanged(
    host: FormImeScrollHost,
    requester: BringIntoViewRequester,
    fieldCoords: MutableState<LayoutCoordinates?>,
    focusState: FocusState,
) {
    if (focusState.isFocused) {
        // fieldCoords.value is read at the moment focus arrives, so it is null if
        // onCoordsPositioned has not yet run for this field.
        host.onFieldFocused(requester, fieldCoords = fieldCoords.value)
    } else {
        host.markBlurred()
    }
}

// Input beyond 500 characters is ignored.
internal fun onDescriptionChange(state: MutableState<String>, text: String) {
    // The check is inclusive, so exactly 500 characters is accepted and 501 keeps the old text.
    if (text.length <= 500) {
        state.value = text
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.FlowImageGrid(
    images: List<PublishImageItem>,
    pickerMode: Boolean,
    focusManager: FocusManager,
    uploadVm: RefundMediaUploadViewModel,
    pickerBusy: MutableState<Boolean>,
    pickerDialog: MutableState<Boolean>,
) {
    // The index given to removeImage is the tile's position in this list at composition, so
    // removal goes by position, not by item identity.
    images.forEachIndexed { index, item ->
        Box(
            Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF0F0F0)),
            contentAlignment = Alignment.TopStart,
        ) {
            val src = item.displaySource()
            AsyncImage(
                model = src,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // While an item is uploading, a translucent black layer with a spinner covers the
            // thumbnail; the close button is drawn after it, so it stays on top.
            if (item.isUploading()) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0x66000000)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                }
            }
            IconButton(
                onClick = {
                    uploadVm.removeImage(index)
                },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(24.dp),
                enabled = !pickerBusy.value,
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "删除",
                    tint = Color.White,
                    modifier = Modifier
                        .size(16.dp)
                        .clip(CircleShape)
                        .background(Color(0xAA000000)),
                )
            }
        }
    }
    // The add tile shows only while fewer than nine images are listed; at nine it disappears, so
    // the grid never offers a tenth slot.
    if (images.size < 9) {
        Box(
            Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, Color(0xFFDCDFE6), RoundedCornerShape(8.dp))
                .background(Color.White)
                .clickable(enabled = !pickerBusy.value) {
                    // Clicks reach openImagePicker only when pickerBusy is false, because the
                    // clickable is disabled otherwise.
                    openImagePicker(pickerMode, pickerBusy, focusManager, pickerDialog)
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Add,
                contentDescription = "添加图片",
                tint = Color(0xFF8A93A3),
            )
        }
    }
}

internal fun onFormContentBottomPositioned(host: FormImeScrollHost, coords: LayoutCoordinates) {
    // Records the bottom of the form content on the host, alongside the viewport coordinates set
    // by onViewportPositioned.
    host.setFormContentBottomCoords(coords)
}

internal fun onDismiss(state: MutableState<Boolean>) {
    // Clears the same kind of Boolean flag that onOpenClick sets to true.
    state.value = false
}
