/*
 * Packages the picker sheet's confirm step as a no-argument function object: the captured
 * selection state, coroutine scope and callbacks are kept as fields and passed unchanged to
 * customMediaPickerSheetConfirmSelection each time it is invoked.
 */
package com.telrelia.app.ui.media

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ConfirmSelectionAction(
    val selectedOrder: MutableState<List<Long>>,
    val items: MutableState<List<GalleryMediaItem>>,
    val kind: MediaPickerKind,
    val scope: CoroutineScope,
    val preparing: MutableState<Boolean>,
    val context: Context,
    val onPicked: (List<Uri>) -> Unit,
    val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        customMediaPickerSheetConfirmSelection(selectedOrder, items, kind, scope, preparing, context, onPicked, onDismiss)
    }
}
