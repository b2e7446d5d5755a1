package com.telrelia.app.ui.order

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import com.telrelia.app.data.api.RefundStaleHint
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.components.MineSubPageTopBar
import com.telrelia.app.ui.publish.PublishImageItem
import com.telrelia.app.util.SubmitIdempotencySession
import kotlinx.coroutines.launch

/**
 * Validates the form in a fixed order: reason, other reason, description, upload state, then
 * evidence. It stops at the first failure, so each tap gives one toast and at most one field jump,
 * and only a fully valid form starts the network call.
 */
@Composable
fun OrderRefundRejectReturnScreen(
    orderNo: Long,
    refundId: Long,
    onBack: () -> Unit,
    onSubmitted: () -> Unit,
    repository: OrderRepository
) {
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current

    val submitting = remember { mutableStateOf(false) }
    val images = remember { mutableStateListOf<PublishImageItem>() }
    val isUploading = remember { mutableStateOf(false) }
    // Keyed on orderNo, so a different order number gets a fresh session while recompositions for
    // the same order keep the current one.
    val idempotency = remember(orderNo) { SubmitIdempotencySession() }
    val submitScrollState = rememberScrollState()

    val reasonState = remember { mutableStateOf("") }
    val otherReasonState = remember { mutableStateOf("") }
    val contentState = remember { mutableStateOf("") }
    val reasonFieldFocused = remember { mutableStateOf(false) }
    val reasonCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val otherReasonCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val contentCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val reasonFocus = remember { FocusRequester() }
    val otherReasonFocus = remember { FocusRequester() }
    val contentFocus = remember { FocusRequester() }
    val reasonRequester = remember { BringIntoViewRequester() }
    val otherReasonRequester = remember { BringIntoViewRequester() }
    val contentRequester = remember { BringIntoViewRequester() }
    val evidenceRequester = remember { BringIntoViewRequester() }
    val imeHost = remember { FormImeScrollHost() }

    fun submit() {
        // Blocks a second tap while a request is in flight: submitting is set just before launch
        // and cleared only when the coroutine finishes.
        if (submitting.value) return
        val r = reasonState.value
        if (r.isBlank()) {
            AppToast.show("请选择拒绝原因")
            locateRejectReturnField(RejectReturnFieldTarget.REASON)
            return
        }
        // When the other option is chosen, the typed text replaces the option label as the reason
        // sent, so typing "  damaged box " sends "damaged box". Any other choice is sent exactly
        // as selected.
        val otherReason = if (r == "其它") otherReasonState.value.trim() else r
        if (r == "其它" && otherReason.isEmpty()) {
            AppToast.show("请填写其它拒绝原因")
            locateRejectReturnField(RejectReturnFieldTarget.OTHER_REASON)
            return
        }
        val content = contentState.value.trim()
        if (content.isEmpty()) {
            AppToast.show("请填写补充描述")
            locateRejectReturnField(RejectReturnFieldTarget.CONTENT)
            return
        }
        // Submission is refused without moving focus while an upload runs, so the evidence check
        // below never runs during an upload.
        if (isUploading.value) {
            AppToast.show("图片上传中，请稍候")
            return
        }
        // Only images with a non-blank remote URL count as evidence: three images, one with an
        // empty remoteUrl, yield two URLs.
        val urls = images.map { it.remoteUrl.trim() }.filter { it.isNotBlank() }
        // The check uses the raw selection r, not the typed other text, to decide whether missing
        // evidence is allowed.
        if (urls.isEmpty() && !returnRejectImagesOptional(r)) {
            AppToast.show("请上传真实有效的证据")
            locateRejectReturnField(RejectReturnFieldTarget.EVIDENCE)
            return
        }

        // A null key is treated as a duplicate submission. The same key goes to the reject call,
        // and the session is ended with the outcome on both paths.
        val requestKey = idempotency.tryBegin()
        if (requestKey == null) {
            AppToast.show("请耐心等待，不要重复提交")
            return
        }
        submitting.value = true
        scope.launch {
            runCatching {
                // A non-positive refundId throws inside runCatching, so it ends in the failure
                // toast instead of crashing.
                val rid = refundId.takeIf { it > 0L } ?: error("退款无效")
                // The latest refund detail supplies the updated_at stamp sent with the reject request.
                val detail = repository.refundDetail(rid)
                val updatedAt = detail.refund_updated_at?.trim().orEmpty()
                // A missing or blank stamp aborts with a refresh prompt before any reject call is
                // made.
                if (updatedAt.isEmpty()) error("请刷新订单后重试")
                // Prefers the refund id from the fresh detail and falls back to the requested id
                // when that one is not positive.
                val targetRid = detail.refund_id.takeIf { it > 0L } ?: rid
                repository.rejectRefundReturn(
                    orderNo,
                    otherReason,
                    content,
                    urls,
                    targetRid,
                    updatedAt,
                    requestKey,
                )
            }.onSuccess {
                idempotency.end(true)
                onSubmitted()
            }.onFailure { error ->
                idempotency.end(false)
                // The form keeps its input after a failure, so the user can retry with the same
                // values.
                AppToast.show(mapHttpFailureMessage(error, "提交失败", RefundStaleHint.GoBack))
            }
            // Runs after either outcome to re-enable submit. On success, onSubmitted has already
            // been called by this point.
            submitting.value = false
        }
    }
}

/**
 * Passes a fixed title and the back callback to the shared sub-page top bar.
 */
@Composable
fun RejectReturnTopBar(onBack: () -> Unit) {
    MineSubPageTopBar(
        "填写拒绝原因",
        onBack,
    )
}
