/*
 * Function object that sets the preview to its item's index; a negative index leaves the preview
 * unchanged.
 */
package com.telrelia.app.ui.media

import androidx.compose.runtime.MutableState

internal class PreviewIndexAction(
    val itemIndex: Int,
    val previewIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        if (itemIndex >= 0) previewIndex.value = itemIndex
    }
}
