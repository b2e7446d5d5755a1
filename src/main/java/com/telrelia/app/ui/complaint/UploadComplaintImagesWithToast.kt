/*
 * Uploads the picked image URIs into the complaint image list through addComplaintImages, passing
 * the fixed value 9. If the returned Result fails, it shows a toast.
 */
package com.telrelia.app.ui.complaint

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.publish.PublishImageItem

private suspend fun uploadComplaintImagesWithToast(
    context: Context?,
    uris: List<Uri>,
    imagesState: MutableState<List<PublishImageItem>>,
    uploadingImagesState: MutableState<Boolean>
) {
    // A null context throws before any upload starts. Success shows nothing, and "图片上传失败" is only
    // the fallback message text.
    addComplaintImages(
        context!!,
        uris,
        imagesState,
        uploadingImagesState,
        9
    ).onFailure { e ->
        AppToast.show(mapHttpFailureMessage(e, "图片上传失败"))
    }
}
