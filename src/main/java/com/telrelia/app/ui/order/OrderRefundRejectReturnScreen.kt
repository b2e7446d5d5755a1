/*
 * Shows a form for a seller to reject a returned-goods refund and send the rejection, with reason,
 * optional text and proof images, to OrderRepository.rejectSellerReturnRefund. The chosen reason
 * decides whether images are required and whether a free-text "other" reason row appears. Images
 * live in a ViewModel keyed by refundId and are added from a picker sheet or the camera. All text
 * and error state lives in remember blocks and is read by both the bottom bar's submit handler and
 * the form body. Submit checks the fields in a fixed order, shows the first failure inline, then
 * launches the network call with an idempotency key.
 */
package com.telrelia.app.ui.order

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.data.repository.RejectSellerReturnRefundRequest
import com.telrelia.app.ui.components.MineSubPageTopBar
import com.telrelia.app.ui.media.createCaptureUri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import coil.compose.AsyncImage
import com.telrelia.app.ui.components.FormImeScrollHost
import kotlinx.coroutines.CoroutineScope
import com.telrelia.app.ui.components.rememberFormImeScroll
import com.telrelia.app.ui.media.CustomMediaPickerSheet
import com.telrelia.app.ui.media.MediaPickerKind
import com.telrelia.app.ui.media.rememberCameraPermissionRunner
import com.telrelia.app.util.SubmitIdempotencySession
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Picker options. The last entry must equal OtherReasonKey exactly, or picking it would never show
 * the other-reason row.
 */
private val ReturnRejectReasons = listOf(
    "商品损坏",
    "一直未收到退货",
    "商品调包",
    "其它"
)

/**
 * Compared against the selected option, not against the typed text, so the key itself is never
 * sent as the reason.
 */
private const val OtherReasonKey = "其它"
/**
 * Upper bound on uploaded proof images. It disables the picker entry and limits how many images
 * the picker sheet may return.
 */
private const val MaxImages = 9
private const val MaxContentLength = 500
private const val MaxOtherReasonLength = 64

/**
 * Substring match on the selected option: "一直未收到退货" gives true (images optional), while "商品损坏" or
 * "其它" gives false (at least one image required).
 */
private fun returnRejectImagesOptional(reason: String): Boolean {
    // 卖家未收到退货 → 凭证选填
    return reason.contains("未收到")
}

/**
 * Form state lives in this composable. Submit success calls onSubmitted, and the screen never
 * closes itself.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun OrderRefundRejectReturnScreen(
    refundId: Long,
    orderId: Long = 0L,
    onBack: () -> Unit,
    onSubmitted: () -> Unit
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // The repository is created once per composition, so recompositions do not rebuild it.
    val repository = remember { OrderRepository() }
    val scope = rememberCoroutineScope()
    // 按 refundId 区分 ViewModel
    val mediaVm: RefundMediaUploadViewModel = viewModel(key = "refund-reject-return-$refundId")

    var reason by remember { mutableStateOf("") }
    var otherReason by remember { mutableStateOf("") }
    var reasonSheetVisible by remember { mutableStateOf(false) }
    var content by remember { mutableStateOf("") }
    // Only finished uploads count; the request sends their remote URLs.
    val imageUrls = mediaVm.images.map { it.remoteUrl.trim() }.filter { it.isNotBlank() }
    val uploadingImages = mediaVm.uploadingImages
    var showMediaPicker by remember { mutableStateOf(false) }
    // Set by prepareTakePicture through setCapturedUri before the camera opens, and read back in
    // the launcher's result callback.
    var pendingCameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    var submitting by remember { mutableStateOf(false) }
    // Created once per composition, so repeated submit attempts on this screen share one session.
    val submitIdempotency = remember { SubmitIdempotencySession() }
    val reasonSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val keyboardController = LocalSoftwareKeyboardController.current
    val formScrollState = rememberScrollState()
    val fieldFocusScroll = rememberFormImeScroll(formScrollState)
    val formImeHost = fieldFocusScroll.host
    val reasonBringIntoViewRequester = remember { BringIntoViewRequester() }
    val otherReasonBringIntoViewRequester = remember { BringIntoViewRequester() }
    val contentBringIntoViewRequester = remember { BringIntoViewRequester() }
    val imagesBringIntoViewRequester = remember { BringIntoViewRequester() }
    val reasonFocusRequester = remember { FocusRequester() }
    val otherReasonFocusRequester = remember { FocusRequester() }
    // Inline errors are cleared whenever any field gains focus or a reason is chosen, so stale
    // messages vanish as the user edits.
    var reasonError by remember { mutableStateOf<String?>(null) }
    var imagesError by remember { mutableStateOf<String?>(null) }
    var submitError by remember { mutableStateOf<String?>(null) }

    // The lambda passed here is empty. Real work is done by the block handed to
    // runWithCameraPermission in launchTakePhoto.
    val runWithCameraPermission = rememberCameraPermissionRunner {}

    val takePictureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val uri = pendingCameraUri
        // The photo is uploaded only when the camera reports success and a target URI was stored.
        // A cancelled capture uploads nothing.
        if (success && uri != null) mediaVm.enqueueAddImages(context, listOf(uri), MaxImages)
        // Always cleared afterwards, so a later result cannot reuse an old URI.
        pendingCameraUri = null
    }

    // Clears focus first so the keyboard is not left open behind the camera.
    fun launchTakePhoto() {
        focusManager.clearFocus()
        runWithCameraPermission {
            val (takeUri, _) = prepareTakePicture(
                context = context,
                takePictureLauncher = takePictureLauncher,
                setCapturedUri = { pendingCameraUri = it }
            )
            // If no target URI could be prepared, the pending URI is reset so the result callback
            // does nothing.
            if (takeUri == null) {
                pendingCameraUri = null
            }
        }
    }

    Scaffold(
        topBar = {
            MineSubPageTopBar(
                title = "拒绝退货",
                onBack = onBack
            )
        },
        bottomBar = {
            SubmitBottomBar(
                enabled = !submitting && reason.isNotBlank() && !uploadingImages,
                onSubmit = {
                    val imagesOptional = returnRejectImagesOptional(reason)

                    fun fail(message: String) {
                        // Shared failure path: shows the bottom error, hides the keyboard and
                        // scrolls the form to the error.
                        submitError = message
                        keyboardController?.hide()
                        scrollFormToError(scope, formScrollState)
                    }

                    submitError = null
                    when {
                        // Checks run in this order and stop at the first failure. For example,
                        // "其它" with a blank other reason and no images reports only the reason
                        // error.
                        reason.isBlank() -> {
                            reasonError = "请选择拒绝原因"
                            fail("请选择拒绝原因")
                            return@SubmitBottomBar
                        }
                        reason == OtherReasonKey && otherReason.isBlank() -> {
                            reasonError = "请填写其他原因"
                            fail("请填写其他原因")
                            return@SubmitBottomBar
                        }
                        // Only reasons that need images are checked here, so an empty list passes
                        // for the "未收到" reason.
                        !imagesOptional && imageUrls.isEmpty() -> {
                            imagesError = "请至少上传1张凭证"
                            fail("请至少上传1张凭证")
                            return@SubmitBottomBar
                        }
                        // Blocks submission while an upload is still in flight, so unfinished
                        // images cannot be left out of the request.
                        uploadingImages -> {
                            fail("图片上传中，请稍后再提交")
                            return@SubmitBottomBar
                        }
                        // With no positive orderId, this calls onSubmitted and returns without any
                        // network request.
                        orderId <= 0L -> { onSubmitted(); return@SubmitBottomBar }
                        // A second tap while a request is running returns here, so only one
                        // request is launched.
                        submitting -> return@SubmitBottomBar
                    }
                    // A retry after a failure gets the same key back from the session.
                    val idemKey = submitIdempotency.tryBegin() ?: return@SubmitBottomBar
                    submitting = true
                    scope.launch {
                        // The trimmed typed text replaces the "其它" key, so the server gets the
                        // user's wording.
                        val resolvedReason = if (reason == OtherReasonKey) {
                            otherReason.trim()
                        } else {
                            reason
                        }
                        repository.rejectSellerReturnRefund(
                            orderId,
                            refundId.toString(),
                            RejectSellerReturnRefundRequest(
                                rejectReason = resolvedReason,
                                rejectExplainContent = content.trim(),
                                // Uploaded images are sent whether the reason makes them
                                // optional or required.
                                rejectExplainImages = imageUrls,
                                submissionId = idemKey
                            )
                        )
                            .onSuccess {
                                // The idempotency session is closed only on success. After a
                                // failure, the next tryBegin call returns the same key.
                                submitIdempotency.end(success = true)
                                onSubmitted()
                            }
                            .onFailure {
                                // Re-enables the submit button so the user can retry.
                                submitIdempotency.end(success = false)
                                submitting = false
                                // A null or blank exception message falls back to the generic
                                // "拒绝退货失败" text.
                                val msg = it.message?.ifBlank { null } ?: "拒绝退货失败"
                                submitError = msg
                                scrollFormToError(scope, formScrollState)
                            }
                    }
                },
                text = "拒绝并发起仲裁"
            )
        },
        containerColor = Color(0xFFF5F6F8)
    ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(formScrollState)
                    .padding(padding)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
            // Recomputed on every recomposition, so the images row label and required mark follow
            // the current reason.
            val imagesOptional = returnRejectImagesOptional(reason)

            FormRow(
                label = "退货原因",
                required = true,
                bringIntoViewRequester = reasonBringIntoViewRequester,
            ) {
                // onValueChange is empty, so the reason cannot be typed. It changes only through
                // the picker sheet.
                FormInlineEditor(
                    value = reason,
                    onValueChange = {},
                    placeholder = "拒绝原因（必选）",
                    focusRequester = reasonFocusRequester,
                    showSelectEntry = true,
                    onSelectEntryClick = {
                        focusManager.clearFocus()
                        reasonSheetVisible = true
                    },
                    onFocused = {
                        reasonError = null
                        imagesError = null
                        submitError = null
                        scrollFormFieldPairIntoView(
                            scope = scope,
                            formScrollState = formScrollState,
                            host = formImeHost,
                            leadingRequester = reasonBringIntoViewRequester,
                            tailRequester = contentBringIntoViewRequester
                        )
                    }
                )
            }
            reasonError?.let { InlineFormError(it) }

            // This row exists in the composition only while "其它" is selected, and its
            // FocusRequester is attached only then.
            val showOtherReasonInput = reason == OtherReasonKey
            if (showOtherReasonInput) {
                FormRow(
                    label = "其他原因",
                    required = true,
                    bringIntoViewRequester = otherReasonBringIntoViewRequester,
                ) {
                    FormPlainTextInput(
                        value = otherReason,
                        onValueChange = {
                            if (it.length <= MaxOtherReasonLength) {
                                otherReason = it
                            }
                        },
                        placeholder = "请输入拒绝的其他原因",
                        singleLine = true,
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Done,
                        focusRequester = otherReasonFocusRequester,
                        placeholderMaxLines = 1,
                        maxLength = MaxOtherReasonLength,
                        onFocused = {
                            reasonError = null
                            imagesError = null
                            submitError = null
                            scrollFormFieldPairIntoView(
                                scope = scope,
                                formScrollState = formScrollState,
                                host = formImeHost,
                                leadingRequester = otherReasonBringIntoViewRequester,
                                tailRequester = contentBringIntoViewRequester
                            )
                        }
                    )
                }
            }

            FormRow(
                label = if (imagesOptional) "凭证（选填）" else "凭证",
                required = !imagesOptional,
                alignTop = true,
                bringIntoViewRequester = imagesBringIntoViewRequester,
            ) {
                // Disabled once 9 images are uploaded or while a submit is running.
                CustomMediaPickerEntry(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = imageUrls.size < MaxImages && !submitting,
                    onChooseImage = {
                        reasonError = null
                        imagesError = null
                        submitError = null
                        focusManager.clearFocus()
                        showMediaPicker = true
                    },
                    compact = false
                )
            }
            imagesError?.let { InlineFormError(it) }
            // Blank entries are filtered out before display.
            val uploadedUrls = imageUrls.filter { it.isNotBlank() }
            if (uploadedUrls.isNotEmpty() || uploadingImages) {
                // uploadingCount is 1 whenever any upload is running, regardless of how many
                // images are pending.
                ImageUploadPreviewGrid(
                    urls = uploadedUrls,
                    localUris = emptyList(),
                    uploadingCount = if (uploadingImages) 1 else 0,
                    cellSize = 64.dp,
                    maxVisibleExtra = 0,
                    horizontalInset = 29.dp,
                    showExtraCountHint = false,
                    onRemoveUrl = { url -> mediaVm.removeImage(mediaVm.images.indexOfFirst { it.remoteUrl.trim() == url }) },
                    onRemoveLocalAt = {}
                )
            }

            FormRow(
                label = "内容描述",
                required = false,
                bringIntoViewRequester = contentBringIntoViewRequester,
            ) {
                FormPlainTextInput(
                    value = content,
                    onValueChange = {
                        if (it.length <= MaxContentLength) content = it
                    },
                    placeholder = "请输入拒绝理由（选填）",
                    singleLine = false,
                    maxLines = 4,
                    placeholderMaxLines = 2,
                    maxLength = MaxContentLength,
                    onFocused = {
                        reasonError = null
                        imagesError = null
                        submitError = null
                        scrollFormFieldIntoView(
                            scope = scope,
                            formScrollState = formScrollState,
                            host = formImeHost,
                            bringIntoViewRequester = contentBringIntoViewRequester
                        )
                    }
                )
            }
            // Counter shows the untrimmed length, while the request sends the trimmed text.
            Text(
                text = "${content.length}/$MaxContentLength",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 90.dp),
                fontSize = 11.sp,
                color = Color(0xFF6B7280),
                textAlign = TextAlign.End
            )

            // Blank messages are filtered out, so an empty string shows nothing.
            submitError?.takeIf { it.isNotBlank() }?.let { InlineFormError(it) }
        }
    }

    // Remaining slots are 9 minus uploaded, raised to at least 1: with 9 uploaded, 0 becomes 1.
    CustomMediaPickerSheet(
        visible = showMediaPicker,
        kind = MediaPickerKind.Image,
        maxSelection = (MaxImages - imageUrls.size).coerceAtLeast(1),
        showTakePhoto = true,
        showTakeVideo = false,
        onDismiss = { showMediaPicker = false },
        onPicked = { uris ->
            showMediaPicker = false
            focusManager.clearFocus()
            mediaVm.enqueueAddImages(context, uris, MaxImages)
        },
        onTakePhoto = ::launchTakePhoto
    )

    // The sheet is composed only while visible, so it is removed from composition on dismiss.
    if (reasonSheetVisible) {
        ModalBottomSheet(
            onDismissRequest = { reasonSheetVisible = false },
            sheetState = reasonSheetState,
            containerColor = Color.White,
        ) {
            FormReasonPickerSheet(
                title = "选择拒绝原因",
                options = ReturnRejectReasons,
                selected = reason,
                onSelect = {
                    reason = it
                    reasonError = null
                    submitError = null
                    if (it == OtherReasonKey) {
                        // The other-reason field appears only after this selection recomposes, so
                        // focus is requested later from a coroutine instead of directly inside
                        // onSelect.
                        scope.launch {
                            delay(280)
                            otherReasonFocusRequester.requestFocus()
                        }
                    }
                },
                onDismiss = { reasonSheetVisible = false }
            )
        }
    }

}

// Form pieces of this screen: rows with a label column, inputs, the evidence grid, the reason
// picker and the fixed submit bar.

/** Scrolls the form to its end, where the submit error is shown. */
private fun scrollFormToError(scope: CoroutineScope, formScrollState: ScrollState) {
    scope.launch { formScrollState.animateScrollTo(formScrollState.maxValue) }
}

/** Keeps a focused field and the field below it in view above the keyboard. */
private fun scrollFormFieldPairIntoView(
    scope: CoroutineScope,
    formScrollState: ScrollState,
    host: FormImeScrollHost,
    leadingRequester: BringIntoViewRequester,
    tailRequester: BringIntoViewRequester,
) {
    host.onFieldFocused(requester = tailRequester)
    scope.launch {
        delay(280)
        tailRequester.bringIntoView()
        leadingRequester.bringIntoView()
    }
}

private fun scrollFormFieldIntoView(
    scope: CoroutineScope,
    formScrollState: ScrollState,
    host: FormImeScrollHost,
    bringIntoViewRequester: BringIntoViewRequester,
) {
    host.onFieldFocused(requester = bringIntoViewRequester)
    scope.launch {
        delay(280)
        bringIntoViewRequester.bringIntoView()
    }
}

/**
 * Creates the capture target, hands it to setCapturedUri and opens the camera; the second value
 * tells whether the camera was launched.
 */
private fun prepareTakePicture(
    context: android.content.Context,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    setCapturedUri: (Uri?) -> Unit,
): Pair<Uri?, Boolean> {
    val uri = runCatching { createCaptureUri(context, "refund_reject_return_img", "jpg") }.getOrNull()
    setCapturedUri(uri)
    if (uri != null) takePictureLauncher.launch(uri)
    return uri to (uri != null)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FormRow(
    label: String,
    required: Boolean,
    alignTop: Boolean = false,
    bringIntoViewRequester: BringIntoViewRequester,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(bringIntoViewRequester)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = if (alignTop) Alignment.Top else Alignment.CenterVertically,
    ) {
        Row(Modifier.width(78.dp)) {
            if (required) Text("*", color = Color(0xFFE54545), fontSize = 14.sp)
            Text(label, color = Color(0xFF333333), fontSize = 14.sp)
        }
        content()
    }
}

/** A picked value with a select arrow; it cannot be typed into. */
@Composable
private fun RowScope.FormInlineEditor(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    focusRequester: FocusRequester,
    showSelectEntry: Boolean,
    onSelectEntryClick: () -> Unit,
    onFocused: () -> Unit,
) {
    Row(
        modifier = Modifier
            .weight(1f)
            .focusRequester(focusRequester)
            .onFocusChanged { if (it.isFocused) onFocused() }
            .focusable()
            .clickable(onClick = onSelectEntryClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            value.ifBlank { placeholder },
            modifier = Modifier.weight(1f),
            color = if (value.isBlank()) Color(0xFFBBBBBB) else Color(0xFF1D232F),
            fontSize = 14.sp,
        )
        if (showSelectEntry) {
            Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null, tint = Color(0xFFBBBBBB))
        }
    }
}

@Composable
private fun RowScope.FormPlainTextInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    focusRequester: FocusRequester? = null,
    maxLines: Int = 1,
    placeholderMaxLines: Int = 1,
    maxLength: Int = Int.MAX_VALUE,
    onFocused: () -> Unit,
) {
    BasicTextField(
        value = value,
        onValueChange = { if (it.length <= maxLength) onValueChange(it) },
        modifier = Modifier
            .weight(1f)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { if (it.isFocused) onFocused() },
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else maxLines,
        textStyle = TextStyle(color = Color(0xFF1D232F), fontSize = 14.sp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        decorationBox = { inner ->
            Box {
                if (value.isEmpty()) {
                    Text(placeholder, color = Color(0xFFBBBBBB), fontSize = 14.sp, maxLines = placeholderMaxLines)
                }
                inner()
            }
        },
    )
}

@Composable
private fun InlineFormError(message: String) {
    Text(message, color = Color(0xFFE54545), fontSize = 12.sp, modifier = Modifier.padding(start = 12.dp))
}

/** Entry tile that opens the image picker. */
@Composable
private fun CustomMediaPickerEntry(
    modifier: Modifier,
    enabled: Boolean,
    onChooseImage: () -> Unit,
    compact: Boolean,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(if (compact) 48.dp else 64.dp)
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, Color(0xFFDCDFE6), RoundedCornerShape(8.dp))
                .clickable(enabled = enabled, onClick = onChooseImage),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Add, contentDescription = "添加图片", tint = Color(0xFF8A93A3))
        }
    }
}

/** Uploaded images with a remove badge, then one spinner cell per running upload. */
@Composable
private fun ImageUploadPreviewGrid(
    urls: List<String>,
    localUris: List<Uri>,
    uploadingCount: Int,
    cellSize: androidx.compose.ui.unit.Dp,
    maxVisibleExtra: Int,
    horizontalInset: androidx.compose.ui.unit.Dp,
    showExtraCountHint: Boolean,
    onRemoveUrl: (String) -> Unit,
    onRemoveLocalAt: (Int) -> Unit,
) {
    FlowRow(
        modifier = Modifier.padding(start = horizontalInset),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        urls.forEach { url ->
            Box(Modifier.size(cellSize).clip(RoundedCornerShape(8.dp)).background(Color.White)) {
                AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "删除",
                    tint = Color.White,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .background(Color(0x99000000), RoundedCornerShape(12.dp))
                        .clickable { onRemoveUrl(url) }
                        .padding(2.dp)
                        .size(16.dp),
                )
            }
        }
        repeat(uploadingCount) {
            Box(Modifier.size(cellSize).clip(RoundedCornerShape(8.dp)).background(Color(0x22000000)), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        }
    }
}

/** Single-choice list of reasons; picking one closes the sheet. */
@Composable
private fun FormReasonPickerSheet(
    title: String,
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 12.dp)) {
        Text(
            title,
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            textAlign = TextAlign.Center,
            fontSize = 16.sp,
            color = Color(0xFF1D232F),
        )
        options.forEach { option ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        onSelect(option)
                        onDismiss()
                    }
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(option, modifier = Modifier.weight(1f), fontSize = 15.sp, color = Color(0xFF1D232F))
                if (option == selected) Text("✓", color = OrderGreen, fontSize = 15.sp)
            }
        }
    }
}

@Composable
private fun SubmitBottomBar(enabled: Boolean, onSubmit: () -> Unit, text: String) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .imePadding()
            .padding(16.dp),
    ) {
        Button(
            onClick = onSubmit,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth().height(44.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE54545)),
        ) {
            Text(text, fontSize = 16.sp)
        }
    }
}
