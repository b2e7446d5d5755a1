/*
 * Adds a single captured video by wrapping its Uri in a one-element list for the view model's
 * batch add, and shows an upload error toast on failure.
 */
package com.telrelia.app.ui.publish

import android.content.Context
import android.net.Uri
import com.telrelia.app.ui.components.AppToast

internal suspend fun addCapturedVideo(
    vm: PublishFormViewModel,
    context: Context,
    uri: Uri,
) {
    vm.addVideos(context, listOf(uri)).onFailure { e ->
        AppToast.show(publishUploadErrorMessage(e, "视频上传失败"))
    }
}
