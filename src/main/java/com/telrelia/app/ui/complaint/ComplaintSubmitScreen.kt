/*
 * Lets the user file a complaint about a target (targetType 1 = an order, with its order number as
 * targetId): a required description, an optional contact and up to 9 images. Images picked in the
 * media sheet or taken with the camera are uploaded at once through addComplaintImages, which
 * shows each one from its local copy until its remote URL arrives; removing an uploaded image
 * also deletes it from the server. Submit checks the description and pending uploads, then sends
 * the uploaded URLs through ComplaintRepository with one idempotency key per submission and calls
 * onDone after success.
 */
package com.telrelia.app.ui.complaint

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.ComplaintRepository
import com.telrelia.app.media.MediaUploadRepository
import com.telrelia.app.media.toUploadPreviewUri
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.MineSubPageTopBar
import com.telrelia.app.ui.components.rememberFormImeScroll
import com.telrelia.app.ui.media.CustomMediaPickerSheet
import com.telrelia.app.ui.media.MediaPickerKind
import com.telrelia.app.ui.media.createCaptureUri
import com.telrelia.app.ui.media.rememberCameraPermissionRunner
import com.telrelia.app.ui.publish.PublishImageItem
import com.telrelia.app.util.SubmitIdempotencySession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Placeholder colour of the complaint form. */
internal val HintColor = Color(0xFFBBBBBB)

/**
 * Caps the list and hides the add tile. The label text and the upload helpers also use the literal
 * 9, so changing this constant alone leaves them at 9.
 */
private const val MaxComplaintImages = 9
/**
 * Measured with String.length, so it counts UTF-16 units for both the limit and the counter.
 */
private const val MaxContentLength = 500

/**
 * targetId arrives as route text; text that is not a number is sent as 0, which the server
 * rejects as an unknown target.
 */
@Composable
fun ComplaintSubmitScreen(
    targetType: Int,
    targetId: String,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    // rememberCoroutineScope ties every launched job to this screen, so leaving it cancels running
    // uploads and any submit in flight.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { ComplaintRepository() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val scrollState = rememberScrollState()
    // The host collects coordinates of the viewport, the content field, the form bottom and the
    // submit bar via onGloballyPositioned below, and bottomSpacer adds room at the end of the
    // column.
    val imeScroll = rememberFormImeScroll(scrollState)
    val imeHost = imeScroll.host
    // These let locateContentField and the focus listener scroll the description field into view
    // and focus it.
    val contentBringIntoView = remember { BringIntoViewRequester() }
    val contentFocusRequester = remember { FocusRequester() }
    var contentCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }

    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    // Kept as MutableState objects rather than delegated vars, so they can be handed to the
    // top-level upload helpers, which write them from their own coroutines.
    val imagesState = remember { mutableStateOf<List<PublishImageItem>>(emptyList()) }
    // True while any image is still uploading; submit refuses to send while it is set.
    val uploadingImagesState = remember { mutableStateOf(false) }
    var showPicker by remember { mutableStateOf(false) }
    // TakePicture only reports a boolean, so the target URI is kept for the result callback.
    var pendingCaptureUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Disables the fields, the image tiles and the button, and swaps the button label for a
    // spinner.
    var submitting by remember { mutableStateOf(false) }
    // One key per submission: a retry after a failure reuses it, a success closes the session.
    val session = remember { SubmitIdempotencySession() }

    // Used when the description is empty. After 120 ms the field is scrolled into view, and after
    // another 280 ms it takes focus and the keyboard is asked to show.
    fun locateContentField() {
        scope.launch {
            delay(120)
            imeHost.onFieldFocused(contentBringIntoView, fieldCoords = contentCoords)
            delay(280)
            // A failing requestFocus is swallowed so the keyboard request still runs.
            runCatching { contentFocusRequester.requestFocus() }
            keyboardController?.show()
        }
    }

    // The lambda given here shows the camera-permission toast; the runner wraps the capture
    // started in onTakePhoto.
    val runWithCameraPermission = rememberCameraPermissionRunner {
        AppToast.show("需要相机权限")
    }
    // A cancelled capture adds nothing, so a file that was never written is not uploaded.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = pendingCaptureUri
        // success false means no picture was saved, and a null URI means no capture was started
        // from this screen.
        if (success && uri != null) {
            scope.launch { uploadTakenPicture(context, uri, imagesState, uploadingImagesState) }
        }
    }

    // Called with the tile's grid index; getOrNull turns an out-of-range index into a no-op.
    fun removeImage(index: Int) {
        val removed = imagesState.value.getOrNull(index) ?: return
        imagesState.value = imagesState.value.filterIndexed { i, _ -> i != index }
        // Recomputed because the removed item may have been the one still uploading.
        uploadingImagesState.value = imagesState.value.any { it.isUploading }
        val remoteUrl = removed.remoteUrl.trim()
        // Only an already uploaded image is deleted here. One removed mid-upload has a blank
        // remoteUrl, and addComplaintImages deletes it when its upload returns.
        if (remoteUrl.isNotBlank()) {
            scope.launch { deleteComplaintImageUrl(remoteUrl) }
        }
    }

    // Checks run in order: empty description, then pending uploads, then the session. A submit
    // blocked by the first two never takes a key.
    fun submit() {
        val text = content.trim()
        if (text.isEmpty()) {
            AppToast.show("请填写投诉内容")
            locateContentField()
            return
        }
        if (uploadingImagesState.value) {
            AppToast.show("图片上传中，请稍候")
            return
        }
        // Only remote URLs are sent; any item with a blank remoteUrl is skipped.
        val images = imagesState.value.map { it.remoteUrl.trim() }.filter { it.isNotBlank() }
        // tryBegin gives null while an earlier submission is still open, for example a second tap
        // before the first request ends.
        val key = session.tryBegin() ?: run {
            AppToast.show("请耐心等待，不要重复提交")
            return
        }
        // Set before the launch so the form is locked from the next frame.
        submitting = true
        scope.launch {
            runCatching {
                // A targetId of " 1024 " is sent as 1024. reason is always null from this screen.
                repository.submit(
                    targetType = targetType,
                    targetId = targetId.trim().toLongOrNull() ?: 0L,
                    reason = null,
                    content = text,
                    contact = contact.trim(),
                    images = images,
                    idempotencyKey = key,
                )
            }.onSuccess {
                session.end(success = true)
                AppToast.show("提交成功")
                // onDone runs only after the request succeeded; on failure the screen stays open
                // with every field kept.
                onDone()
            }.onFailure { e ->
                session.end(success = false)
                // The message comes from mapHttpFailureMessage, with "提交失败" as the fallback.
                AppToast.show(mapHttpFailureMessage(e, "提交失败"))
            }
            // Reset after either outcome, which unlocks the form again.
            submitting = false
        }
    }

    Scaffold(
        topBar = { MineSubPageTopBar(title = "投诉", onBack = onBack) },
        bottomBar = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars))
                    .onGloballyPositioned { imeHost.submitBarCoords = it }
                    .padding(16.dp),
            ) {
                // The enclosing bar is padded by the union of keyboard and navigation-bar insets,
                // so it sits above whichever is taller, and it reports its position to
                // imeHost.submitBarCoords.
                Button(
                    onClick = { submit() },
                    enabled = !submitting,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF11B658)),
                ) {
                    if (submitting) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("提交", fontSize = 16.sp)
                    }
                }
            }
        },
        containerColor = Color(0xFFF5F6F8),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .onGloballyPositioned { imeHost.viewportCoords = it }
                .verticalScroll(scrollState)
                .padding(16.dp),
        ) {
            Text("投诉内容", color = Color(0xFF333333), fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            // A change that would exceed 500 characters is dropped whole: with 480 characters,
            // pasting 30 more leaves the text at 480 instead of cutting it to 500.
            OutlinedTextField(
                value = content,
                onValueChange = { if (it.length <= MaxContentLength) content = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .bringIntoViewRequester(contentBringIntoView)
                    .onGloballyPositioned { contentCoords = it }
                    .focusRequester(contentFocusRequester)
                    .onFocusChanged { state ->
                        if (state.isFocused) {
                            // Focusing the field asks imeHost to keep it visible, and losing focus
                            // calls markBlurred.
                            imeHost.onFieldFocused(contentBringIntoView, fieldCoords = contentCoords)
                        } else {
                            imeHost.markBlurred()
                        }
                    },
                enabled = !submitting,
                placeholder = ComposableSingletonsComplaintSubmitScreen.descriptionPlaceholder,
            )
            // Shows the current length against the limit, for example "120/500".
            Text(
                "${content.length}/$MaxContentLength",
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(top = 4.dp),
                color = HintColor,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(12.dp))
            // The same drop-the-whole-change rule applies at 64 characters. The contact is
            // optional and is sent trimmed, possibly empty.
            OutlinedTextField(
                value = contact,
                onValueChange = { if (it.length <= 64) contact = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting,
                singleLine = true,
                placeholder = { Text("联系方式（选填）", color = HintColor, fontSize = 14.sp) },
            )
            Spacer(Modifier.height(16.dp))
            Text("图片（选填，最多 9 张）", color = Color(0xFF5A6575), fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tiles are built from the current list, so the index passed to removeImage
                // matches imagesState at the moment of the tap.
                imagesState.value.forEachIndexed { index, item ->
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White),
                    ) {
                        AsyncImage(
                            model = item.displaySource(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                        // A dark overlay with a spinner covers each tile that is still uploading.
                        if (item.isUploading) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(Color(0x66000000)),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                            }
                        }
                        // The delete badge is disabled only while submitting; it still works
                        // during uploads.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .clickable(enabled = !submitting) { removeImage(index) },
                        ) {
                            ComposableSingletonsComplaintSubmitScreen.deleteBadge()
                        }
                    }
                }
                // The add tile disappears once 9 images are in the list.
                if (imagesState.value.size < MaxComplaintImages) {
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, Color(0xFFDCDFE6), RoundedCornerShape(8.dp))
                            .background(Color.White)
                            .clickable(enabled = !submitting) { showPicker = true },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.Add, contentDescription = "添加图片", tint = Color(0xFF8A93A3))
                    }
                }
            }
            // This zero-height marker reports where the form content ends to
            // imeHost.formContentBottomCoords.
            Spacer(
                modifier = Modifier
                    .height(0.dp)
                    .onGloballyPositioned { imeHost.formContentBottomCoords = it },
            )
            Spacer(Modifier.height(imeScroll.bottomSpacer))
        }
    }

    // maxSelection is the remaining room, so with 7 images the sheet allows 2. coerceAtLeast(1)
    // keeps it positive even when the list is full.
    CustomMediaPickerSheet(
        visible = showPicker,
        kind = MediaPickerKind.Image,
        maxSelection = (MaxComplaintImages - imagesState.value.size).coerceAtLeast(1),
        showTakePhoto = true,
        showTakeVideo = false,
        onDismiss = { showPicker = false },
        onPicked = { uris ->
            showPicker = false
            scope.launch { uploadComplaintImagesWithToast(context, uris, imagesState, uploadingImagesState) }
        },
        onTakePhoto = {
            showPicker = false
            runWithCameraPermission {
                // Stored before launching so the TakePicture callback can find the file;
                // rememberSaveable keeps it if the activity is recreated while the camera is open.
                pendingCaptureUri = createCaptureUri(context, "complaint_img", "jpg")
                takePicture.launch(pendingCaptureUri!!)
            }
        },
    )
}

/**
 * Adds picked images to the list, at most maxImages in all, and uploads them one by one. Each
 * image shows from its local snapshot while it uploads; a failed one is dropped from the list and
 * the last failure is returned. The uploading flag follows the items' isUploading.
 */
private suspend fun addComplaintImages(
    context: Context,
    uris: List<Uri>,
    imagesState: MutableState<List<PublishImageItem>>,
    uploadingImagesState: MutableState<Boolean>,
    maxImages: Int,
): Result<Unit> {
    // For example, with 7 images and maxImages 9, remain is 2, so of 5 picked URIs only the first
    // 2 are used.
    val remain = maxImages - imagesState.value.size
    if (remain <= 0 || uris.isEmpty()) return Result.success(Unit)
    // All snapshots are made on IO before anything is shown. If any one fails, the whole batch is
    // dropped and its error returned, while cancellation is rethrown.
    val snapped = runCatching {
        withContext(Dispatchers.IO) {
            uris.take(remain).map { uri ->
                MediaUploadRepository.snapshotUriForUpload(context, uri, false).toUploadPreviewUri()
            }
        }
    }.getOrElse { e ->
        if (e is CancellationException) throw e
        return Result.failure(e)
    }
    val items = snapped.map { uri -> PublishImageItem(localUri = uri) }
    // take(maxImages) trims again in case another batch added images while the snapshots were
    // made.
    imagesState.value = (imagesState.value + items).take(maxImages)
    // Set before the loop so submit is blocked from the first upload on.
    uploadingImagesState.value = true
    var lastError: Throwable? = null
    // Uploads run one after another, in list order.
    items.forEach { item ->
        val localUri = item.localUri ?: return@forEach
        runCatching {
            withContext(Dispatchers.IO) { MediaUploadRepository.uploadImageFromUri(context, localUri) }
        }.onSuccess { remote ->
            if (imagesState.value.none { it.id == item.id }) deleteComplaintImageUrl(remote)
            imagesState.value = imagesState.value.map { if (it.id == item.id) it.copy(remoteUrl = remote) else it }
        }.onFailure { e ->
            if (e is CancellationException) throw e
            lastError = e
            // The failed tile is removed, but an item that already has a remote URL is kept.
            imagesState.value = imagesState.value.filter { it.id != item.id || it.remoteUrl.isNotBlank() }
        }
    }
    // Recomputed from all items rather than cleared, so another batch still uploading keeps the
    // flag on.
    uploadingImagesState.value = imagesState.value.any { it.isUploading }
    // When several uploads fail, only the last error is returned, and the images that did upload
    // stay in the list.
    return lastError?.let { Result.failure<Unit>(it) } ?: Result.success(Unit)
}

/*
 * Uploads the picked image URIs into the complaint image list through addComplaintImages, passing
 * the fixed value 9. If the returned Result fails, it shows a toast.
 */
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

/*
 * Uploads one taken picture by wrapping its URI in a single-element list for addComplaintImages. A
 * failed Result shows a toast with the mapped error.
 */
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

/*
 * Deletes one uploaded complaint image URL and silently discards any failure.
 */
private suspend fun deleteComplaintImageUrl(url: String) {
    // Called for removed tiles and for uploads that finish after their tile was gone; the result
    // is not checked.
    runCatching { MediaUploadRepository.deleteUploadedUrls(listOf(url)) }
}
