/*
 * Crops the source bitmap off the caller's thread, writes the crop out as a JPEG, and passes the
 * saved Uri to the confirm callback.
 */
package com.telrelia.app.ui.media

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.telrelia.app.media.AvatarImageCropper
import com.telrelia.app.media.CropTransform
import com.telrelia.app.ui.components.AppToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 [Dispatchers.Default] 上按当前的裁切配置裁出 Bitmap，
 * 保存为 JPEG 并交给 [onConfirm]；裁出的 Bitmap 会在交付前被释放。
 * 失败时弹出提示并复位 [confirming]。
 */
private suspend fun cropAndConfirm(
    context: Context,
    onConfirm: (Uri) -> Unit,
    current: CropTransform,
    source: Bitmap,
    confirming: MutableState<Boolean>
) {
    try {
        // Only the pixel work runs on Default; withContext then resumes on the caller's context,
        // so saving and the callback run there.
        val out = withContext(Dispatchers.Default) { croppedBitmap(current, source) }
        val uri = try {
            AvatarImageCropper.saveJpeg(context, out)
        } finally {
            out.recycle()
        }
        onConfirm(uri)
    } catch (e: CancellationException) {
        // 协程被取消时不弹 Toast。
    } catch (e: Exception) {
        // Any failure from cropping or saving ends up here, and onConfirm is then not called.
        AppToast.show("裁切失败")
        confirming.value = false
    }
}
