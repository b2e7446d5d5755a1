/*
 * Renders the account-management settings page as a white card of tappable rows: change phone
 * number, bind or unbind WeChat and QQ, and delete the account. All binding data comes from the
 * state object returned by rememberSocialBindState. On entry the screen reloads the profile and
 * starts collecting bind results. A tap on an unbound account starts a bind directly, while a tap
 * on a bound one opens a confirmation dialog whose confirm button calls the matching unbind
 * method. SettingsRow and SettingsDivider are the shared pieces used to build the card.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.ui.components.MineSubPageTopBar

@Composable
fun AccountManagementScreen(
    onBack: () -> Unit,
    onChangePhone: () -> Unit,
    onDeleteAccount: () -> Unit
) {
    val bindState = rememberSocialBindState()

    // Flags for the two unbind confirmation dialogs; remember keeps them across recompositions
    // only.
    var showWeChatUnbind by remember { mutableStateOf(false) }
    var showQqUnbind by remember { mutableStateOf(false) }

    // Each LaunchedEffect(Unit) starts once when the screen enters composition and is cancelled
    // when it leaves. They are kept separate because a collector may suspend for the screen's
    // lifetime, and sharing one block would stop the later calls from running.
    LaunchedEffect(Unit) { bindState.reloadProfile() }
    LaunchedEffect(Unit) { bindState.collectWeChatBindResults() }
    LaunchedEffect(Unit) { bindState.collectQQBindResults() }

    // The dialog is shown only while the flag is true, and dismiss, cancel and confirm all clear
    // it. Confirm clears the flag before calling unbindWeChat, so the dialog closes whatever the
    // unbind does next.
    if (showWeChatUnbind) {
        AlertDialog(
            onDismissRequest = { showWeChatUnbind = false },
            title = { Text("解除微信绑定") },
            text = { Text("解绑后，您将无法使用微信快捷登录，是否确认解绑？") },
            confirmButton = {
                TextButton(onClick = {
                    showWeChatUnbind = false
                    bindState.unbindWeChat()
                }) {
                    Text("确认")
                }
            },
            dismissButton = {
                TextButton(onClick = { showWeChatUnbind = false }) {
                    Text("取消")
                }
            }
        )
    }
    // Same flow as the WeChat dialog, but it ends in unbindQQ.
    if (showQqUnbind) {
        AlertDialog(
            onDismissRequest = { showQqUnbind = false },
            title = { Text("解除QQ绑定") },
            text = { Text("解绑后，您将无法使用QQ快捷登录，是否确认解绑？") },
            confirmButton = {
                TextButton(onClick = {
                    showQqUnbind = false
                    bindState.unbindQQ()
                }) {
                    Text("确认")
                }
            },
            dismissButton = {
                TextButton(onClick = { showQqUnbind = false }) {
                    Text("取消")
                }
            }
        )
    }

    Scaffold(
        topBar = {
            MineSubPageTopBar(title = "账号管理", onBack = onBack)
        },
        containerColor = Color(0xFFF5F6F8)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // This inner column draws the white card over the scaffold's grey background.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
            ) {
                // The phone row and its divider sit inside the same condition, so no stray divider
                // is left at the top when there is no phone.
                if (bindState.hasPhone) {
                    SettingsRow(title = "修改手机号", subtitle = bindState.phoneText, onClick = onChangePhone)
                    SettingsDivider()
                }
                // While a bind is in progress, the subtitle shows the in-progress text and the row
                // is disabled, so repeated taps cannot start a second bind. When idle, a bound
                // account opens the unbind dialog and an unbound one starts binding.
                SettingsRow(
                    title = "绑定微信",
                    subtitle = if (bindState.bindingWeChat) "绑定中…" else bindState.wechatStatusText,
                    enabled = !bindState.bindingWeChat,
                    onClick = {
                        if (bindState.wechatBound) showWeChatUnbind = true
                        else bindState.startBindWeChat()
                    }
                )
                SettingsDivider()
                // Mirrors the WeChat row, using the QQ flags and methods.
                SettingsRow(
                    title = "绑定QQ",
                    subtitle = if (bindState.bindingQQ) "绑定中…" else bindState.qqStatusText,
                    enabled = !bindState.bindingQQ,
                    onClick = {
                        if (bindState.qqBound) showQqUnbind = true
                        else bindState.startBindQQ()
                    }
                )
                SettingsDivider()
                // Red title and no subtitle; what happens on tap is left to onDeleteAccount.
                SettingsRow(title = "注销账号", titleColor = Color(0xFFE53935), onClick = onDeleteAccount)
            }
        }
    }
}

/**
 * Title sits on the left, with an optional subtitle and arrow on the right via SpaceBetween. A
 * null or blank subtitle is not drawn. showArrow defaults to false and no caller here sets it, so
 * no row shows an arrow. When enabled is false, clickable ignores taps.
 */
@Composable
fun SettingsRow(
    title: String,
    subtitle: String? = null,
    enabled: Boolean = true,
    titleColor: Color = Color(0xFF1F2733),
    showArrow: Boolean = false,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = titleColor, fontSize = 15.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (!subtitle.isNullOrBlank()) {
                Text(text = subtitle, color = Color(0xFF8A9199), fontSize = 14.sp)
            }
            if (showArrow) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = Color(0xFFC0C4CC)
                )
            }
        }
    }
}

@Composable
fun SettingsDivider() {
    // The 20dp horizontal inset matches the row padding, so divider ends line up with the row
    // text.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 20.dp),
        thickness = 0.5.dp,
        color = Color(0xFFEEF1F5)
    )
}
