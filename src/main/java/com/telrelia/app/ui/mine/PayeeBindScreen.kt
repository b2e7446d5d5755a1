/*
 * Receiving accounts page: lists the WeChat and Alipay payee accounts from PayeeRepository with
 * their bound state and masked account, and binds either one. WeChat binding goes through the
 * WeChat OpenSDK authorization with Purpose.Payee; its code comes back on
 * WeChatAuthHelper.authResults and is sent to the server. Alipay binding asks for the Alipay
 * account in a dialog. Each kind keeps one idempotency key until its bind succeeds, so a retry
 * reuses it. After a successful bind the list is reloaded and onDone runs.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.UserPayeeData
import com.telrelia.app.data.repository.PayeeRepository
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.MineSubPageTopBar
import com.telrelia.app.util.WeChatAuthHelper
import com.telrelia.app.util.createClientRequestId
import kotlinx.coroutines.launch

private const val PayeeWechat = "wechat"
private const val PayeeAlipay = "alipay"

@Composable
fun PayeeBindScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember { PayeeRepository() }
    var payees by remember { mutableStateOf<List<UserPayeeData>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    var bindingWechat by remember { mutableStateOf(false) }
    var submittingAlipay by remember { mutableStateOf(false) }
    var showAlipayInput by remember { mutableStateOf(false) }
    var alipayAccount by remember { mutableStateOf("") }
    // One key per kind until that bind succeeds; a failed attempt is retried with the same key.
    val keys = remember { mutableMapOf<String, String>() }

    fun reload() {
        scope.launch {
            runCatching { repo.list() }
                .onSuccess { payees = it }
                .onFailure { AppToast.show(repo.friendlyError(it, "收款账户加载失败")) }
            loaded = true
        }
    }

    fun onBound(channel: String) {
        keys.remove(channel)
        AppToast.show("绑定成功")
        reload()
        onDone()
    }

    LaunchedEffect(Unit) { reload() }
    // The collector runs for the page's lifetime, before any authorization is sent, so the
    // WeChat result is never missed.
    LaunchedEffect(Unit) {
        WeChatAuthHelper.authResults.collect { r ->
            if (r.purpose != WeChatAuthHelper.Purpose.Payee) return@collect
            val code = r.code.orEmpty()
            if (!r.ok || code.isBlank()) {
                bindingWechat = false
                AppToast.show(r.errorMessage ?: "微信授权失败")
                return@collect
            }
            val key = keys.getOrPut(PayeeWechat) { createClientRequestId() }
            runCatching { repo.bindWechat(code, key) }
                .onSuccess { onBound(PayeeWechat) }
                .onFailure { AppToast.show(repo.friendlyError(it, "绑定微信收款失败")) }
            bindingWechat = false
        }
    }

    if (showAlipayInput) {
        AlertDialog(
            onDismissRequest = { showAlipayInput = false },
            title = { Text("绑定支付宝收款") },
            text = {
                OutlinedTextField(
                    value = alipayAccount,
                    onValueChange = { alipayAccount = it.take(64) },
                    singleLine = true,
                    placeholder = { Text("请输入支付宝账号（手机号或邮箱）") },
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !submittingAlipay,
                    onClick = {
                        val logonId = alipayAccount.trim()
                        if (logonId.isEmpty()) {
                            AppToast.show("请输入支付宝账号")
                            return@TextButton
                        }
                        submittingAlipay = true
                        scope.launch {
                            val key = keys.getOrPut(PayeeAlipay) { createClientRequestId() }
                            runCatching { repo.bindAlipay(logonId, key) }
                                .onSuccess {
                                    showAlipayInput = false
                                    alipayAccount = ""
                                    onBound(PayeeAlipay)
                                }
                                .onFailure { AppToast.show(repo.friendlyError(it, "绑定支付宝收款失败")) }
                            submittingAlipay = false
                        }
                    },
                ) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showAlipayInput = false }) { Text("取消") }
            },
        )
    }

    Scaffold(
        topBar = { MineSubPageTopBar(title = "收款账户", onBack = onBack) },
        containerColor = Color(0xFFF5F6F8),
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Text(
                text = "作为卖家收款需先绑定微信或支付宝收款账户，订单完成后货款将结算至该账户。",
                fontSize = 13.sp,
                lineHeight = 20.sp,
                color = Color(0xFF8A9199),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )
            Column(Modifier.fillMaxWidth().background(Color.White)) {
                PayeeRow(
                    title = "微信收款",
                    payee = payees.firstOrNull { it.channel.trim().lowercase() == PayeeWechat },
                    loaded = loaded,
                    busy = bindingWechat,
                    onBind = {
                        if (bindingWechat) return@PayeeRow
                        val err = WeChatAuthHelper.sendLoginAuth(context, WeChatAuthHelper.Purpose.Payee)
                        if (err != null) AppToast.show(err) else bindingWechat = true
                    },
                )
                SettingsDivider()
                PayeeRow(
                    title = "支付宝收款",
                    payee = payees.firstOrNull { it.channel.trim().lowercase() == PayeeAlipay },
                    loaded = loaded,
                    busy = submittingAlipay,
                    onBind = { showAlipayInput = true },
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun PayeeRow(
    title: String,
    payee: UserPayeeData?,
    loaded: Boolean,
    busy: Boolean,
    onBind: () -> Unit,
) {
    // Bound counts the same way as hasSettlePayee: the flag, or a masked account on its own.
    val bound = payee != null && (payee.bound || payee.account_mask.isNotBlank())
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = loaded && !busy, onClick = onBind)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, fontSize = 15.sp, color = Color(0xFF1F2733))
            Spacer(Modifier.height(4.dp))
            Text(
                text = when {
                    !loaded -> "加载中…"
                    bound -> "已绑定 ${payee?.account_mask.orEmpty()}".trim()
                    else -> "未绑定"
                },
                fontSize = 13.sp,
                color = if (bound) Color(0xFF11B658) else Color(0xFF8A9199),
            )
        }
        Text(
            text = when {
                busy -> "绑定中…"
                bound -> "重新绑定"
                else -> "去绑定"
            },
            fontSize = 14.sp,
            color = Color(0xFF11B658),
        )
    }
}
