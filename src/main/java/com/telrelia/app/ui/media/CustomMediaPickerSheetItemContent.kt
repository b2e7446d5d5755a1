/*
 * Renders one cell of the picker grid by looking up the item at the given index, deriving its
 * selected flag and 1-based badge number from the shared list of selected ids, and passing these
 * with two remembered actions to MediaGridCell. The MutableState holders are shared with
 * PreviewIndexAction and ToggleSelectAction, so any changes those actions make reach the rest of the sheet
 * through those holders, not through return values.
 */
package com.telrelia.app.ui.media

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class CustomMediaPickerSheetItemContent(
    private val items: List<GalleryMediaItem>,
    private val selectionFull: Boolean,
    private val maxSelection: Int,
    private val kind: MediaPickerKind,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onPicked: (List<Uri>) -> Unit,
    private val onDismiss: () -> Unit,
    private val itemsState: MutableState<List<GalleryMediaItem>>,
    private val selectedOrderState: MutableState<List<Long>>,
    private val previewIndexState: MutableState<Int?>,
    private val preparingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // This is the position in the full itemsState list rather than in items, and it is -1 when
        // no entry has this id.
        val itemIndex = itemsState.value.indexOfFirst { it.id == item.id }
        val selected = item.id in selectedOrderState.value
        // The badge number is 1-based: an id at position 0 of selectedOrderState shows 1, and an
        // id that is not selected gives null.
        val selectedOrder = selectedOrderState.value.indexOf(item.id)
            .takeIf { it >= 0 }?.plus(1)
        // Once the selection is full, only cells that are already selected stay enabled.
        val enabled = selected || !selectionFull
        // The action is rebuilt only when itemIndex changes.
        val onPreview = remember(itemIndex) { PreviewIndexAction(itemIndex, previewIndexState) }
        // Only the plain values are keys. A new state holder instance on its own does not rebuild
        // the action.
        val onSelect = remember(
            item,
            maxSelection,
            kind,
            scope,
            context,
            onPicked,
            onDismiss,
        ) {
            ToggleSelectAction(
                item = item,
                maxSelection = maxSelection,
                items = itemsState,
                kind = kind,
                scope = scope,
                preparing = preparingState,
                context = context,
                onPicked = onPicked,
                onDismiss = onDismiss,
                selectedOrder = selectedOrderState,
            )
        }
        MediaGridCell(
            item = item,
            selected = selected,
            selectedOrder = selectedOrder,
            enabled = enabled,
            onPreview = onPreview,
            onSelect = onSelect,
        )
    }
}
