/*
 * Uploads one taken picture by wrapping its URI in a single-element list for addComplaintImages. A
 * failed Result shows a toast with the mapped error.
 */
package com.telrelia.app.ui.complaint

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.publish.PublishImageItem

private suspend fun uploadTakenPicture(
    context: Context?,
    uri: Uri,
    imagesState: MutableState<List<PublishImageItem>>,
    uploadingImagesState: MutableState<Boolean>
) {
    // A null context throws here. The state holders, the value 9 and the fallback message match
    // the multi-image upload path.
    addComplaintImages(
        context!!,
        listOf(uri),
        imagesState,
        uploadingImagesState,
        9
    ).onFailure { e ->
        AppToast.show(mapHttpFailureMessage(e, "图片上传失败"))
    }
}
