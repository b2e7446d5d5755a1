/*
 * Lets a merchant reject a refund by entering a reason of up to 500 characters and attaching 1 to
 * 9 evidence images, then submitting through OrderRepository.decideRefund with false as its second
 * argument. Images from the picker sheet and from the camera both go into
 * RefundMediaUploadViewModel.enqueueAddImages, which owns the image list and the upload flag.
 * submit checks, in order: the trimmed reason, pending uploads, uploaded URLs and the idempotency
 * session, and only then launches the request. Layout coordinates of the viewport, the fields, the
 * submit bar and the form bottom are fed to imeScroll's host, which scrolls a field into view
 * above the keyboard.
 */
package com.telrelia.app.ui.order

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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.telrelia.app.data.api.RefundStaleHint
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.MineSubPageTopBar
import com.telrelia.app.ui.components.rememberFormImeScroll
import com.telrelia.app.ui.media.CustomMediaPickerSheet
import com.telrelia.app.ui.media.MediaPickerKind
import com.telrelia.app.ui.media.createCaptureUri
import com.telrelia.app.ui.media.rememberCameraPermissionRunner
import com.telrelia.app.util.SubmitIdempotencySession
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Enforced in onValueChange by refusing edits, and shown in the character counter below the field.
 */
private const val MaxContentLength = 500
/**
 * Caps the add tile, the picker's remaining count and the limit passed to enqueueAddImages.
 */
private const val MaxImages = 9

/**
 * A blank expectedUpdatedAt is sent to decideRefund as null. refundId is passed through unchanged,
 * including its default of 0.
 */
@Composable
fun OrderRefundRejectScreen(
    orderNo: Long,
    refundId: Long = 0L,
    expectedUpdatedAt: String = "",
    onBack: () -> Unit,
    onSubmitted: () -> Unit,
) {
    val context = LocalContext.current
    // Held with remember, so a new repository is made whenever the screen re-enters composition.
    val repository = remember { OrderRepository() }
    val scope = rememberCoroutineScope()
    // Scoped to the ViewModel owner, so the image list and upload state outlive recomposition;
    // images and uploadingImages are re-read on every recomposition.
    val mediaUploadViewModel = viewModel<RefundMediaUploadViewModel>()
    var content by remember { mutableStateOf("") }
    val images = mediaUploadViewModel.images
    val uploadingImages = mediaUploadViewModel.uploadingImages
    var showMediaPickerSheet by remember { mutableStateOf(false) }
    // TakePicture only reports a boolean, so the target URI is kept here for the result callback
    // to read.
    var pendingCaptureUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    var isSubmitting by remember { mutableStateOf(false) }
    // tryBegin returns null while an earlier submit is still open; end(success) closes it on both
    // outcomes.
    val submitSession = remember { SubmitIdempotencySession() }

    val keyboardController = LocalSoftwareKeyboardController.current
    val scrollState = rememberScrollState()
    val imeScroll = rememberFormImeScroll(scrollState)
    val imeHost = imeScroll.host
    val contentBringIntoView = remember { BringIntoViewRequester() }
    val evidenceBringIntoView = remember { BringIntoViewRequester() }
    val contentFocusRequester = remember { FocusRequester() }
    // Null until the first layout pass; imeHost receives whatever value is current when a field is
    // located or focused.
    var contentCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var evidenceCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Scrolls to the invalid field; the delays let the layout and the keyboard settle first.
    fun locateField(target: RefundRejectFieldTarget) {
        // Runs in the composition's scope, so a pending scroll is cancelled if the screen leaves
        // composition.
        scope.launch {
            delay(120)
            when (target) {
                RefundRejectFieldTarget.CONTENT -> {
                    imeHost.onFieldFocused(contentBringIntoView, fieldCoords = contentCoords)
                    delay(280)
                    // requestFocus throws if the requester is not yet attached to a node;
                    // runCatching keeps that from ending the coroutine before the keyboard call.
                    runCatching { contentFocusRequester.requestFocus() }
                    keyboardController?.show()
                }
                RefundRejectFieldTarget.EVIDENCE -> {
                    // The image grid cannot take focus, so it is scrolled by request and then
                    // brought into view, without opening the keyboard.
                    imeHost.requestScroll(requester = evidenceBringIntoView, fieldCoords = evidenceCoords)
                    delay(280)
                    evidenceBringIntoView.bringIntoView()
                }
            }
        }
    }

    // The lambda shows a toast about camera permission; the runner returned here wraps the capture
    // launch in onTakePhoto.
    val runWithCameraPermission = rememberCameraPermissionRunner {
        AppToast.show("需要相机权限")
    }

    // A cancelled capture or a missing URI adds nothing, so a file that was never written is not
    // uploaded.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = pendingCaptureUri
        if (success && uri != null) {
            mediaUploadViewModel.enqueueAddImages(context, listOf(uri), MaxImages)
        }
    }

    // Example: a reason of "  " trims to empty and stops at the first check. With three images
    // where one is still uploading, the second check stops before the URL check, so pending images
    // are not reported as missing.
    fun submit() {
        val trimmed = content.trim()
        if (trimmed.isEmpty()) {
            AppToast.show("请填写拒绝理由")
            locateField(RefundRejectFieldTarget.CONTENT)
            return
        }
        if (uploadingImages) {
            AppToast.show("图片上传中，请稍候")
            return
        }
        // Only entries with a non-blank remoteUrl count. Three images with one blank remoteUrl
        // send two URLs.
        val urls = images.map { it.remoteUrl.trim() }.filter { it.isNotBlank() }
        if (urls.isEmpty()) {
            AppToast.show("请上传拒绝凭证图片")
            locateField(RefundRejectFieldTarget.EVIDENCE)
            return
        }
        // The key from tryBegin goes to decideRefund as idempotencyKey, tying a retried request
        // to this submit.
        val requestKey = submitSession.tryBegin()
        if (requestKey == null) {
            AppToast.show("请耐心等待，不要重复提交")
            return
        }
        // Disables the button, the text field, the remove buttons and the add tile until the
        // request ends.
        isSubmitting = true
        scope.launch {
            runCatching {
                repository.decideRefund(
                    orderNo,
                    false,
                    trimmed,
                    urls,
                    refundId,
                    expectedUpdatedAt.ifBlank { null },
                    idempotencyKey = requestKey
                )
            }.onSuccess {
                // The session is closed before onSubmitted, which runs after the success toast.
                submitSession.end(success = true)
                AppToast.show("已拒绝退款")
                onSubmitted()
            }.onFailure { error ->
                submitSession.end(success = false)
                // The error becomes the toast text through mapHttpFailureMessage, with a fallback
                // text and RefundStaleHint.GoBack.
                AppToast.show(mapHttpFailureMessage(error, "提交失败", RefundStaleHint.GoBack))
            }
            // Placed after both branches so the form is re-enabled whether the request succeeds or
            // fails.
            isSubmitting = false
        }
    }

    Scaffold(
        topBar = {
            MineSubPageTopBar("拒绝退款", onBack)
        },
        bottomBar = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars))
                    .onGloballyPositioned { imeHost.submitBarCoords = it }
                    .padding(16.dp)
            ) {
                Button(
                    onClick = {
                        submit()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    enabled = !isSubmitting && !uploadingImages,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE54545))
                ) {
                    // The spinner takes the label's place for the whole request.
                    if (isSubmitting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text("确认拒绝", fontSize = 16.sp)
                    }
                }
            }
        },
        containerColor = Color(0xFFF5F6F8)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .onGloballyPositioned { imeHost.viewportCoords = it }
                .verticalScroll(scrollState)
                .padding(16.dp)
        ) {
            Text("拒绝理由", color = Color(0xFF333333), fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = content,
                onValueChange = { value ->
                    if (value.length <= MaxContentLength) content = value
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .bringIntoViewRequester(contentBringIntoView)
                    .onGloballyPositioned { contentCoords = it }
                    .focusRequester(contentFocusRequester)
                    .onFocusChanged { state ->
                        if (state.isFocused) {
                            imeHost.onFieldFocused(contentBringIntoView, fieldCoords = contentCoords)
                        } else {
                            imeHost.markBlurred()
                        }
                    },
                enabled = !isSubmitting,
                placeholder = { Text("请填写商家拒绝退款理由") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text)
            )
            Text(
                "${content.length}/$MaxContentLength",
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(top = 4.dp),
                color = Color(0xFF8A93A3),
                fontSize = 12.sp
            )

            Spacer(Modifier.height(16.dp))
            Text("凭证图片（必传，最多 9 张）", color = Color(0xFF5A6575), fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            FlowRow(
                modifier = Modifier
                    .bringIntoViewRequester(evidenceBringIntoView)
                    .onGloballyPositioned { evidenceCoords = it },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Removal is by list position, so the index must match the view model's current
                // list order.
                images.forEachIndexed { index, item ->
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White)
                    ) {
                        AsyncImage(
                            model = item.displaySource(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                        // Shown only while this item's upload runs, covering the thumbnail with a
                        // spinner.
                        if (item.isUploading) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(Color(0x66000000)),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                            }
                        }
                        // Stays enabled during uploads; only an in-flight submit disables it.
                        IconButton(
                            onClick = { mediaUploadViewModel.removeImage(index) },
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(24.dp),
                            enabled = !isSubmitting
                        ) {
                            Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
                        }
                    }
                }
                // At 9 images the add tile disappears, which is the only way to open the picker
                // sheet.
                if (images.size < MaxImages) {
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, Color(0xFFDCDFE6), RoundedCornerShape(8.dp))
                            .background(Color.White)
                            .clickable(enabled = !isSubmitting) {
                                showMediaPickerSheet = true
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Filled.Add, contentDescription = "添加图片", tint = Color(0xFF8A93A3))
                    }
                }
            }
            // This zero-height marker gives imeHost the bottom edge of the form content.
            Spacer(
                modifier = Modifier
                    .height(0.dp)
                    .onGloballyPositioned { imeHost.formContentBottomCoords = it }
            )
            // Extra height computed by imeScroll, so the last field can scroll above the keyboard
            // and submit bar.
            Spacer(Modifier.height(imeScroll.bottomSpacer))
        }
    }

    CustomMediaPickerSheet(
        visible = showMediaPickerSheet,
        kind = MediaPickerKind.Image,
        maxSelection = (MaxImages - images.size).coerceAtLeast(1),
        showTakePhoto = true,
        showTakeVideo = false,
        onDismiss = { showMediaPickerSheet = false },
        onPicked = { uris ->
            showMediaPickerSheet = false
            mediaUploadViewModel.enqueueAddImages(context, uris, MaxImages)
        },
        onTakePhoto = {
            runWithCameraPermission {
                // The new URI is stored before launch so the result callback can read it; !! holds
                // because it was just assigned.
                pendingCaptureUri = createCaptureUri(context, "refund_reject_img", "jpg")
                takePicture.launch(pendingCaptureUri!!)
            }
        }
    )
}
