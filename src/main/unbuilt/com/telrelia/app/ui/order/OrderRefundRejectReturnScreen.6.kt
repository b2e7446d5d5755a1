/*
 * Draws the content of the sheet where a reason is chosen for rejecting a refund return, and holds
 * small handlers for picked images and for closing a dialog. Every piece of state and every
 * scroll, focus and keyboard handle is owned by the caller and passed in, so this file keeps no
 * state of its own. Tapping a row hands that reason, along with all the shared handles, to
 * selectReason. Each row's mark is then drawn from whatever selectedReason returns for
 * reasonState.
 */
package com.telrelia.app.ui.order

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.ui.components.FormImeScrollHost
import kotlinx.coroutines.CoroutineScope

/**
 * The list order is the order the rows appear in. Each label is also the value compared with
 * selectedReason(reasonState), so a row shows as chosen only when the text matches exactly.
 * Editing a label therefore changes which stored values match it.
 */
private val ReturnRejectReasons = listOf("商品损坏", "一直未收到退货", "商品调包", "其它")

/**
 * The many holders are passed straight through to selectReason rather than created here, so the
 * selection acts on the same scroll, focus and keyboard state as the surrounding form.
 */
@Composable
private fun rejectReasonSheetContent(
    dialogState: MutableState<Boolean>,
    scope: CoroutineScope,
    scrollState: ScrollState,
    reasonScrollRequester: BringIntoViewRequester,
    reasonScrollHost: FormImeScrollHost,
    hostScrollRequester: BringIntoViewRequester,
    keyboardController: SoftwareKeyboardController?,
    reasonFlowScrollRequester: BringIntoViewRequester,
    mobileScrollRequester: BringIntoViewRequester,
    reasonState: MutableState<String>,
    mobileState: MutableState<String>,
    focusRequester: FocusRequester,
    reasonFocusState: MutableState<Boolean>,
    mobileFocusRequester: FocusRequester,
    mobileFocusState: MutableState<Boolean>,
) {
    val reasons = ReturnRejectReasons
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The title is centred and the close button sits at CenterEnd inside the same Box, so
            // they overlap rather than being laid out side by side.
            Text("请选择拒绝原因", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.Center))
            IconButton(onClick = { closeRejectSheet(dialogState) }, modifier = Modifier.align(Alignment.CenterEnd)) {
                Icon(Icons.Filled.Close, contentDescription = "关闭")
            }
        }
        HorizontalDivider(color = Color(0xFFEEEEEE))
        reasons.forEach { reason ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // padding comes after clickable in the modifier chain, so the padded area
                        // is part of the touch target.
                        selectReason(
                            reason, reasonState, dialogState,
                            scope, scrollState, reasonScrollRequester, reasonScrollHost, hostScrollRequester,
                            keyboardController, reasonFlowScrollRequester, mobileScrollRequester,
                            mobileState, focusRequester, reasonFocusState,
                            mobileFocusRequester, mobileFocusState,
                        )
                    }
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the label take the remaining width, which pushes the mark to the
                // row's right edge.
                Text(reason, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // When the row's label equals selectedReason(reasonState), the circle gets a
                // matching border and fill plus a white check. Otherwise it shows only an outline
                // on a transparent fill.
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .border(1.5.dp, if (selectedReason(reasonState) == reason) Color(0xFF07C160) else Color(0xFFCCCCCC), CircleShape)
                        .background(if (selectedReason(reasonState) == reason) Color(0xFF07C160) else Color.Transparent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    if (selectedReason(reasonState) == reason) {
                        Icon(Icons.Filled.Check, contentDescription = null, tint = Color.White, modifier = Modifier.size(14.dp))
                    }
                }
            }
        }
    }
}

/**
 * The picker and keyboard are dismissed before the URIs go to enqueueAddImages. This happens even
 * when uris is empty, and the fixed argument 9 is passed with them.
 */
private fun onImagesPicked(
    mediaModel: RefundMediaUploadViewModel,
    context: Context,
    showPicker: MutableState<Boolean>,
    focusManager: FocusManager,
    uris: List<Uri>,
) {
    setPickerVisible(showPicker, false)
    hideKeyboard(focusManager)
    mediaModel.enqueueAddImages(context, uris, 9)
}

/**
 * Closes the dialog by setting showDialog to hidden through setDialogVisible.
 */
private fun dismissDialog(showDialog: MutableState<Boolean>) {
    setDialogVisible(showDialog, false)
}
