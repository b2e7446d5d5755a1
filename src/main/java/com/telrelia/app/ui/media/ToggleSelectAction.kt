/*
 * Function object bound to one gallery item: invoking it forwards the item's id together with the
 * selection limit, shared selection order, item list and the confirm-related state and callbacks
 * to customMediaPickerSheetToggleSelect.
 */
package com.telrelia.app.ui.media

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ToggleSelectAction(
    val item: GalleryMediaItem,
    val maxSelection: Int,
    val items: MutableState<List<GalleryMediaItem>>,
    val kind: MediaPickerKind,
    val scope: CoroutineScope,
    val preparing: MutableState<Boolean>,
    val context: Context,
    val onPicked: (List<Uri>) -> Unit,
    val onDismiss: () -> Unit,
    val selectedOrder: MutableState<List<Long>>,
) : () -> Unit {
    override fun invoke() {
        // Only the item's id is passed, matching the Long ids kept in selectedOrder.
        customMediaPickerSheetToggleSelect(maxSelection, items, kind, scope, preparing, context, onPicked, onDismiss, selectedOrder, item.id)
    }
}
