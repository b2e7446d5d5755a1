/*
 * Uploads a cropped avatar through the profile edit view model, then resets the local preview on
 * both outcomes. Success also invalidates the cached avatar, and failure shows a toast with a
 * mapped message.
 */
package com.telrelia.app.ui.mine

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.ui.components.AppToast

internal suspend fun uploadProfileAvatar(
    model: ProfileEditViewModel,
    context: Context,
    croppedUri: Uri,
    avatarCacheNonce: MutableIntState,
    avatarPreviewUri: MutableState<Uri?>,
) {
    model.uploadAvatar(context, croppedUri)
        .onSuccess {
            // Bump the nonce so the uploaded avatar is loaded again instead of the cached one
            avatarCacheNonce.intValue = avatarCacheNonce.intValue + 1
            // The preview is cleared on both paths, so the cropped image is never left showing
            // after the upload call returns.
            avatarPreviewUri.value = null
        }
        .onFailure { e ->
            avatarPreviewUri.value = null
            AppToast.show(e.mapHttpFailureMessage("头像上传失败"))
        }
}
