/*
 * Hands the copied uris to the caller first, then dismisses the picker.
 */
package com.telrelia.app.ui.media

import android.net.Uri

internal fun emitPickedResult(onPicked: (List<Uri>) -> Unit, copied: ArrayList<Uri>, onDismiss: () -> Unit) {
    onPicked(copied)
    onDismiss()
}
