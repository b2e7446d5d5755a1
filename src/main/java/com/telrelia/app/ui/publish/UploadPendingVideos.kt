/*
 * Uploads every pending video at once on the IO dispatcher and suspends until all of them finish.
 */
package com.telrelia.app.ui.publish

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun uploadPendingVideos(
    scope: CoroutineScope,
    pending: List<PublishVideoItem>,
    context: Context,
    model: PublishFormViewModel
) {
    // There is one async task per item, and awaitAll throws if any upload fails.
    pending.map { v ->
        scope.async(Dispatchers.IO) {
            uploadVideoItem(v, context, model)
        }
    }.awaitAll()
}
