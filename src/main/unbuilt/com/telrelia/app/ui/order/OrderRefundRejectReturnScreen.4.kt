/*
 * Draws the fixed bottom action bar of a form screen. The bar keeps no state of its own: the
 * caller passes in all form fields, error and pending-action holders, focus and bring-into-view
 * handles, the scroll state, coroutine scope, repository and ids. The bar hands all of them to
 * submit, unchanged, when the button is pressed. The caller-owned submitting flag drives both
 * whether the button is enabled and what it shows. Whatever code changes that flag therefore
 * controls the bar's look on the next recomposition.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.util.SubmitIdempotencySession
import kotlinx.coroutines.CoroutineScope

// Bottom submit bar: reports its on-screen position to the IME scroll host, and its
// button shows a spinner while submitting and the label otherwise.
@Composable
private fun SubmitBar(host: FormImeScrollHost, disabled: Boolean, scope: CoroutineScope,
                      scrollState: ScrollState, submitRequester: BringIntoViewRequester, fieldRequester: BringIntoViewRequester,
                      controller: SoftwareKeyboardController?, noteRequester: BringIntoViewRequester,
                      amountRequester: BringIntoViewRequester, items: List<OrderProductItem>?, submitSession: SubmitIdempotencySession, orderId: Long,
                      repository: OrderRepository, refundId: Long, onDone: () -> Unit, submitting: MutableState<Boolean>, formErrors: MutableState<FormErrors>,
                      reasonState: MutableState<String>, descState: MutableState<String>,
                      reasonFocus: FocusRequester, picState: MutableState<String>, picFocus: FocusRequester,
                      imageState: MutableState<String>, attachState: MutableState<String>, pendingState: MutableState<PendingSubmitAction>) {
    // The inset padding uses the union of IME and navigation-bar insets, so the bar sits above
    // whichever is taller: the keyboard while it is open, the system navigation bar otherwise.
    // onGloballyPositioned comes after that padding and before the 16dp padding. The rectangle
    // sent to the host therefore leaves out the inset strip but includes the 16dp margin and the
    // button.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars))
            .onGloballyPositioned { host.setSubmitBarCoords(it) }
            .padding(16.dp),
    ) {
        // The click handler only forwards its arguments by name. disabled is also passed to submit
        // even though the button is already disabled when it is true. enabled is false whenever
        // submitting.value or disabled is true. For example, once submitting becomes true, further
        // taps are ignored until the flag is cleared, which blocks a second press while one is in
        // progress.
        Button(
            onClick = {
                submit(
                    disabled = disabled,
                    items = items,
                    submitSession = submitSession,
                    scope = scope,
                    submitting = submitting,
                    formErrors = formErrors,
                    scrollState = scrollState,
                    submitRequester = submitRequester,
                    host = host,
                    fieldRequester = fieldRequester,
                    controller = controller,
                    noteRequester = noteRequester,
                    amountRequester = amountRequester,
                    reasonState = reasonState,
                    descState = descState,
                    reasonFocus = reasonFocus,
                    picState = picState,
                    picFocus = picFocus,
                    imageState = imageState,
                    attachState = attachState,
                    pendingState = pendingState,
                    orderId = orderId,
                    repository = repository,
                    refundId = refundId,
                    onDone = onDone,
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            enabled = !submitting.value && !disabled,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFE54545),
            ),
        ) {
            // Reading submitting.value here and in enabled subscribes this composable to the
            // state, so any change to it recomposes the button.
            if (submitting.value) {
                // The 18dp spinner with a 2dp stroke fits inside the button's fixed 44dp height.
                // The button does not change height when it swaps between spinner and label.
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                // The label is a fixed string literal, not a resource, and it is shown only while
                // submitting is false.
                Text(text = "提交", fontSize = 16.sp)
            }
        }
    }
}
