/*
 * Sends picked media to the view model according to a target string. "image" adds every URI, and
 * "video" uploads only the first. Either call's Result failure becomes a toast.
 */
package com.telrelia.app.ui.company

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.ui.components.AppToast

internal suspend fun uploadCompanyMedia(
    target: String,
    vm: CompanyFormViewModel,
    context: Context,
    uris: List<Uri>,
    companyVideoPreviewOpen: MutableState<Boolean>,
) {
    when (target) {
        "image" -> vm.addImages(context, uris)
        "video" -> {
            // With an empty list the function returns early, so nothing is uploaded and no toast
            // is shown.
            val uri = uris.firstOrNull() ?: return
            // The video preview is closed before the upload starts.
            companyVideoPreviewOpen.value = false
            vm.uploadVideo(context, uri)
        }
        else -> null
    }?.onFailure { error ->
        AppToast.show(mapHttpFailureMessage(error, "上传失败"))
    }
}
