/*
 * Uploads a picked image as the company cover through the view model, and shows a toast with the
 * mapped error text if the upload fails.
 */
package com.telrelia.app.ui.company

import android.content.Context
import android.net.Uri
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.ui.components.AppToast

internal suspend fun uploadCompanyCover(
    model: CompanyFormViewModel,
    context: Context,
    uri: Uri,
) {
    model.uploadCover(context, uri).onFailure { error ->
        AppToast.show(mapHttpFailureMessage(error, "企业头像上传失败"))
    }
}
