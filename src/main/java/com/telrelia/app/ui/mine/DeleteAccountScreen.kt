/*
 * Account deletion page: it lists what deleting the account removes, and offers "申请注销" and
 * "我再想想". Applying asks once more in a confirmation dialog, then calls
 * AuthRepository.deleteAccount, which also logs the account out (or switches to another saved
 * account). Success reports through onSuccess. When the server refuses because orders are still
 * open, a dialog shows its message and can go back to the home page through onHome.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.ApiException
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.api.openOrders
import com.telrelia.app.data.api.toApiException
import com.telrelia.app.data.repository.AuthRepository
import com.telrelia.app.ui.components.AppConfirmDialog
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.MineSubPageTopBar
import kotlinx.coroutines.launch
import retrofit2.HttpException

/** 注销后会被清除的内容 */
private val DeleteAccountNotices = listOf(
    "账号注销后，个人资料、头像与昵称将被清除，且无法恢复。",
    "你发布的供求信息将全部下架并删除。",
    "收藏、浏览记录与消息记录将一并清除。",
    "存在未完成的订单时无法注销，请先处理完订单。",
)

/**
 * All dialog and progress flags live in remember, so they reset whenever this screen leaves the
 * composition.
 */
@Composable
fun DeleteAccountScreen(
    onBack: () -> Unit,
    onSuccess: () -> Unit,
    onHome: () -> Unit,
) {
    // Coroutines launched here belong to this composition and are cancelled when the screen leaves
    // it.
    val scope = rememberCoroutineScope()
    var showConfirm by remember { mutableStateOf(false) }
    // Guards submit against re-entry and disables the apply button while a request runs.
    var submitting by remember { mutableStateOf(false) }
    // Non-null while the "open orders" refusal is shown; holds the server's message.
    var openOrdersMessage by remember { mutableStateOf<String?>(null) }

    fun submit() {
        // A second confirm arriving before the first request finishes is dropped here.
        if (submitting) return
        submitting = true
        scope.launch {
            // runCatching turns any thrown error from deleteAccount into the onFailure branch
            // instead of crashing the coroutine.
            runCatching { AuthRepository().deleteAccount() }
                .onSuccess { result ->
                    if (result is AuthRepository.LogoutResult.SwitchedTo) {
                        AppToast.show("账号已注销，已切换到 ${result.displayName}")
                    } else {
                        AppToast.show("账号已注销")
                    }
                    onSuccess()
                }
                .onFailure { e ->
                    // Only a refusal carrying the open_orders payload opens the dialog; any other
                    // failure is a toast.
                    val api = (e as? ApiException) ?: (e as? HttpException)?.toApiException("注销失败")
                    if (api?.openOrders() != null) {
                        // The dialog text still comes from mapHttpFailureMessage, with its own
                        // fallback for when the error carries no usable message.
                        openOrdersMessage = mapHttpFailureMessage(e, "存在未完成的订单，暂不能注销")
                    } else {
                        AppToast.show(mapHttpFailureMessage(e, "注销失败"))
                    }
                }
            // Reached after either branch, so the apply button is enabled again even after
            // onSuccess has run.
            submitting = false
        }
    }

    if (showConfirm) {
        // Confirming closes this dialog before submitting, so it cannot be confirmed twice while
        // the request runs.
        AppConfirmDialog(
            title = "确认注销账号",
            message = "注销后账号将无法恢复，确定要注销吗？",
            confirmText = "确认注销",
            onConfirm = {
                showConfirm = false
                submit()
            },
            onDismiss = { showConfirm = false },
        )
    }
    // Both buttons clear the message, which closes the dialog; only the confirm button also
    // navigates through onHome.
    openOrdersMessage?.let { message ->
        AppConfirmDialog(
            title = "暂不能注销",
            message = message,
            confirmText = "返回首页",
            cancelText = "我知道了",
            confirmColor = Color(0xFF11B658),
            onConfirm = {
                openOrdersMessage = null
                onHome()
            },
            onDismiss = { openOrdersMessage = null },
        )
    }

    Scaffold(
        topBar = { MineSubPageTopBar(title = "注销账号", onBack = onBack) },
        containerColor = Color(0xFFF5F6F8),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(8.dp))
                    .padding(16.dp),
            ) {
                Text("注销须知", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF1F2733))
                Spacer(Modifier.height(10.dp))
                // Items are numbered from 1, so the first notice reads "1. 账号注销后…".
                DeleteAccountNotices.forEachIndexed { index, notice ->
                    Text(
                        text = "${index + 1}. $notice",
                        fontSize = 14.sp,
                        lineHeight = 22.sp,
                        color = Color(0xFF4A4F58),
                        modifier = Modifier.padding(vertical = 4.dp),
                    )
                }
            }
            Spacer(Modifier.height(32.dp))
            // This button only opens the confirmation dialog; the request starts from the dialog's
            // confirm action.
            Button(
                onClick = { showConfirm = true },
                enabled = !submitting,
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
                content = ComposableSingletonsDeleteAccountScreen.applyDeletionLabel,
            )
            Spacer(Modifier.height(12.dp))
            // Stays enabled during a request, so the user can leave while deletion is still
            // running.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(999.dp),
                content = ComposableSingletonsDeleteAccountScreen.reconsiderLabel,
            )
        }
    }
}
