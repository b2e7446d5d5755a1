/*
 * Keeps the lists of refund images and videos as Compose state and uploads newly picked files one
 * at a time. Each picked Uri is first snapshotted into a local preview Uri and added to the list
 * right away. It then gets its remote URL filled in when its upload succeeds, or is dropped when
 * the upload fails. The two uploading flags are always recomputed from the items' isUploading
 * after each change. Removing an item also asks the repository to delete its already uploaded
 * URLs, without waiting for the result.
 */
package com.telrelia.app.ui.order

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.isCallCanceled
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.media.MediaUploadRepository
import com.telrelia.app.media.VideoSystemThumb
import com.telrelia.app.media.toUploadPreviewUri
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.publish.PublishImageItem
import com.telrelia.app.ui.publish.PublishVideoItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RefundMediaUploadViewModel : ViewModel() {

    /**
     * The setters are private, so callers change the lists only through the methods below and the
     * uploading flags stay in step with them.
     */
    var images by mutableStateOf<List<PublishImageItem>>(emptyList())
        private set
    var videos by mutableStateOf<List<PublishVideoItem>>(emptyList())
        private set
    var uploadingImages by mutableStateOf(false)
        private set
    var uploadingVideos by mutableStateOf(false)
        private set

    /**
     * Used to restore a saved selection: the uploading flags come from the given items rather than
     * being reset, so items still uploading keep the flag set.
     */
    fun replaceMedia(nextImages: List<PublishImageItem>, nextVideos: List<PublishVideoItem>) {
        images = nextImages
        videos = nextVideos
        uploadingImages = nextImages.any { it.isUploading }
        uploadingVideos = nextVideos.any { it.isUploading }
    }

    /**
     * The application context is passed down because the upload runs in viewModelScope and can
     * outlive the screen that picked the files; a canceled call shows no toast.
     */
    fun enqueueAddImages(context: Context, uris: List<Uri>, maxImages: Int) {
        if (uris.isEmpty()) {
            AppToast.show("未选择图片")
            return
        }
        viewModelScope.launch {
            addImages(context.applicationContext, uris, maxImages)
                .onFailure { e ->
                    if (!isCallCanceled(e)) {
                        AppToast.show(mapHttpFailureMessage(e, "图片上传失败"))
                    }
                }
        }
    }

    fun enqueueAddVideos(context: Context, uris: List<Uri>, maxVideos: Int) {
        if (uris.isEmpty()) {
            AppToast.show("未选择视频")
            return
        }
        viewModelScope.launch {
            addVideos(context.applicationContext, uris, maxVideos)
                .onFailure { e ->
                    if (!isCallCanceled(e)) {
                        AppToast.show(mapHttpFailureMessage(e, "视频上传失败"))
                    }
                }
        }
    }

    fun removeImage(index: Int) {
        // An index outside the list makes this a no-op.
        val removed = images.getOrNull(index) ?: return
        images = images.filterIndexed { i, _ -> i != index }
        uploadingImages = images.any { it.isUploading }
        val remoteUrl = removed.remoteUrl.trim()
        if (remoteUrl.isNotBlank()) {
            viewModelScope.launch {
                // The delete runs in the background and any failure is swallowed, so the item
                // disappears from the list even if the server copy stays.
                runCatching { MediaUploadRepository.deleteUploadedUrls(listOf(remoteUrl)) }
            }
        }
    }

    fun removeVideo(index: Int) {
        val removed = videos.getOrNull(index) ?: return
        videos = videos.filterIndexed { i, _ -> i != index }
        uploadingVideos = videos.any { it.isUploading }
        // A video can own two uploaded files, the video and its cover; blank ones are skipped, so
        // nothing is deleted for an item that never finished uploading.
        val urls = listOf(removed.remoteUrl, removed.coverRemoteUrl)
            .map { it.trim() }
            .filter { it.isNotBlank() }
        if (urls.isNotEmpty()) {
            viewModelScope.launch {
                runCatching { MediaUploadRepository.deleteUploadedUrls(urls) }
            }
        }
    }

    suspend fun addImages(context: Context, uris: List<Uri>, maxImages: Int): Result<Unit> {
        // Only the free slots are filled, e.g. maxImages 9 with 7 images and 5 picked uris gives
        // remain 2, so only the first 2 uris are used.
        val remain = maxImages - images.size
        if (remain <= 0 || uris.isEmpty()) return Result.success(Unit)
        val snapped = runCatching {
            withContext(Dispatchers.IO) {
                uris.take(remain).map { uri ->
                    MediaUploadRepository.snapshotUriForUpload(context, uri, false).toUploadPreviewUri()
                }
            }
        }.getOrElse { e ->
            if (e is CancellationException) throw e
            // If any snapshot fails, none of the picked images is added.
            return Result.failure(e)
        }
        val items = snapped.map { uri -> PublishImageItem(localUri = uri) }
        // The take(maxImages) keeps the cap even if images grew while the snapshots were running.
        images = (images + items).take(maxImages)
        uploadingImages = true
        var lastError: Throwable? = null
        items.forEach { item ->
            val localUri = item.localUri ?: return@forEach
            runCatching {
                withContext(Dispatchers.IO) {
                    MediaUploadRepository.uploadImageFromUri(context, localUri)
                }
            }.onSuccess { remote ->
                if (images.any { it.id == item.id }) {
                    images = images.map { if (it.id == item.id) it.copy(remoteUrl = remote) else it }
                }
            }.onFailure { e ->
                if (e is CancellationException) throw e
                lastError = e
                // Only this item is removed, and only while it has no remote URL; every other item
                // is kept.
                images = images.filter { it.id != item.id || it.remoteUrl.isNotBlank() }
            }
        }
        uploadingImages = images.any { it.isUploading }
        // Every item is tried even after an error, and only the last error is reported.
        return lastError?.let { Result.failure<Unit>(it) } ?: Result.success(Unit)
    }

    suspend fun addVideos(context: Context, uris: List<Uri>, maxVideos: Int): Result<Unit> {
        val remain = maxVideos - videos.size
        if (remain <= 0 || uris.isEmpty()) return Result.success(Unit)
        val items = uris.take(remain).map { uri ->
            val thumbFile = runCatching { VideoSystemThumb.createJpegFile(context, uri) }.getOrNull()
            val localUri = runCatching {
                MediaUploadRepository.snapshotUriForUpload(context, uri, true).toUploadPreviewUri()
            }.getOrElse { e ->
                if (e is CancellationException) throw e
                // A failed snapshot aborts the whole batch before any video is added to the list.
                return Result.failure(e)
            }
            PublishVideoItem(
                localUri = localUri,
                coverLocalUri = thumbFile?.toUploadPreviewUri()
            )
        }
        videos = (videos + items).take(maxVideos)
        uploadingVideos = true
        var lastError: Throwable? = null
        items.forEach { item ->
            val localUri = item.localUri ?: return@forEach
            runCatching {
                withContext(Dispatchers.IO) {
                    val video = MediaUploadRepository.uploadVideoFromUri(context, localUri)
                    // A failed cover upload leaves the cover URL empty instead of failing the video.
                    val cover = item.coverLocalUri?.let { coverUri ->
                        runCatching { MediaUploadRepository.uploadImageFromUri(context, coverUri) }.getOrDefault("")
                    }.orEmpty()
                    // Both URLs are returned together so the video item is updated with its cover
                    // in one copy.
                    video to cover
                }
            }.onSuccess { (remoteVideo, remoteCover) ->
                if (videos.any { it.id == item.id }) {
                    videos = videos.map {
                        if (it.id == item.id) {
                            it.copy(
                                remoteUrl = remoteVideo,
                                coverRemoteUrl = remoteCover
                            )
                        } else it
                    }
                }
            }.onFailure { e ->
                if (e is CancellationException) throw e
                lastError = e
                // A failed video upload removes only that video, and only while it has no remote
                // URL.
                videos = videos.filter { it.id != item.id || it.remoteUrl.isNotBlank() }
            }
        }
        uploadingVideos = videos.any { it.isUploading }
        // As with images, all videos are tried and the last error, if any, becomes the result.
        return lastError?.let { Result.failure<Unit>(it) } ?: Result.success(Unit)
    }
}
