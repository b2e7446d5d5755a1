/*
 * Suspends until the CameraX provider future completes, then resumes with that provider.
 */
package com.telrelia.app.ui.media

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import java.util.concurrent.Executor
import kotlin.coroutines.suspendCoroutine

suspend fun awaitCameraProvider(context: Context, executor: Executor): ProcessCameraProvider =
    suspendCoroutine { cont ->
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // The listener runs only once the future is done, so get() does not wait.
            cont.resumeWith(runCatching { future.get() })
        }, executor)
    }
