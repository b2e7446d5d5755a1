/*
 * Shows a screen with two ways to register a new account: with a new phone number, or with help
 * from the current account's phone. On entry, a one-time effect finds the current account's phone
 * number and display name, and these fill in the second row's subtitle. Tapping the assisted row
 * checks on the IO dispatcher whether more accounts may be created. It then either navigates on or
 * shows a toast. The shared `checking` flag disables both rows and shows a centered spinner while
 * that check runs.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.AuthRepository
import com.telrelia.app.data.repository.ProfileRepository
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.MineSubPageTopBar
import com.telrelia.app.ui.login.LoginViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val TitleColor = Color(0xFF1F2733)
private val SubColor = Color(0xFF8A9199)
private val PageBg = Color.White
private val DividerColor = Color(0xFFEEF1F5)
private val AccentGreen = Color(0xFF11B658)

@Composable
fun RegisterMethodScreen(
    onBack: () -> Unit,
    onCreateWithNewPhone: () -> Unit,
    onAssistCreateAllowed: () -> Unit,
) {
    // The default label lets the subtitle show a bracketed name even before the account store
    // lookup finishes.
    var accountName by remember { mutableStateOf("当前账号") }
    var maskedPhone by remember { mutableStateOf("") }
    var rawPhone by remember { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The Unit key runs this once when the screen enters composition; the phone lookup inside may
    // wait on a network call.
    LaunchedEffect(Unit) {
        val phone = resolveCurrentAccountPhone()
        if (!phone.isNullOrBlank()) {
            rawPhone = phone
            maskedPhone = LoginViewModel.maskPhone(phone)
        }
        // The account is picked the same way as in resolveCurrentAccountPhone, so the name and
        // phone come from the same account.
        TelreliaApp.instance.accountStore.run {
            val id = activeId()
            // No active account: fall back to the first saved one
            (if (id.isBlank()) snapshot().firstOrNull() else findById(id))
                ?.let {
                    // A blank display name keeps the default label, so the bracketed part is never
                    // empty.
                    accountName = it.displayName.ifBlank { "当前账号" }
                }
        }
    }

    Scaffold(
        topBar = {
            MineSubPageTopBar(title = "选择注册方式", onBack = onBack)
        },
        containerColor = PageBg,
    ) { pad ->
        Box(modifier = Modifier.fillMaxSize().padding(pad)) {
            Column(modifier = Modifier.fillMaxSize()) {
                RegisterMethodRow(title = "新手机号创建", subtitle = "通过新手机号创建新账号", enabled = !checking, onClick = onCreateWithNewPhone)
                HorizontalDivider(modifier = Modifier.padding(start = 20.dp), thickness = 0.5.dp, color = DividerColor)
            RegisterMethodRow(
                title = "当前账号辅助创建",
                subtitle = buildString {
                    append("验证当前账号手机号即可创建新账号")
                    // With the name 张三 and no phone found, this builds
                    // "验证当前账号手机号即可创建新账号，后续登录使用需要验证【张三】的手机号".
                    if (accountName.isNotBlank() || maskedPhone.isNotBlank()) {
                        append("，后续登录使用需要验证")
                        if (accountName.isNotBlank()) append("【$accountName】")
                        append("的手机号")
                        if (maskedPhone.isNotBlank()) append(maskedPhone)
                    }
                },
                enabled = !checking,
                onClick = {
                    if (checking) return@RegisterMethodRow
                    scope.launch {
                        // Setting this disables both rows and shows the spinner until the finally
                        // block clears it.
                        checking = true
                        try {
                            runCatching { withContext(Dispatchers.IO) { AuthRepository().phoneAccountsMine() } }
                                .onSuccess { mine ->
                                    if (mine.has_more == 1) {
                                        onAssistCreateAllowed()
                                    } else {
                                        AppToast.show("已经不能再创建新账号")
                                    }
                                }
                                .onFailure { e ->
                                    AppToast.show(e.mapHttpFailureMessage("无法检查是否可创建，请稍后重试"))
                                }
                        } finally {
                            // Resetting in finally re-enables the rows after a success, a refusal
                            // or a failed request alike.
                            checking = false
                        }
                    }
                },
            )
            }
            // Drawn after the Column inside the Box, so the spinner sits on top of the rows.
            if (checking) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center).size(36.dp),
                    color = AccentGreen,
                    strokeWidth = 3.dp,
                )
            }
        }
    }
}

/**
 * Returns an 11-digit number starting with 1, or null. It prefers the number cached in the account
 * subtitle and only then asks the profile endpoint; a fetch failure becomes null.
 */
private suspend fun resolveCurrentAccountPhone(): String? {
    val store = TelreliaApp.instance.accountStore
    val activeId = store.activeId()
    val account = if (activeId.isBlank()) store.snapshot().firstOrNull() else store.findById(activeId)
    // For example, a subtitle of "手机号：13800000000" loses its prefix and passes as "13800000000"; a
    // subtitle without a valid number falls through to the network fetch.
    val cached = account?.subtitle
        ?.removePrefix("手机号：")
        ?.trim()
        ?.takeIf { it.matches(Regex("^1\\d{10}$")) }
    if (cached != null) return cached

    return withContext(Dispatchers.IO) {
        // The fetched phone must pass the same pattern, so a blank or malformed profile phone also
        // yields null and the screen leaves the phone out of the subtitle.
        runCatching { ProfileRepository().fetchUserProfile().phone?.trim() }
            .getOrNull()
            ?.takeIf { it.matches(Regex("^1\\d{10}$")) }
    }
}

/**
 * A full-width tappable row with a title, a subtitle and a trailing chevron; enabled = false stops
 * click handling but does not change the colors.
 */
@Composable
private fun RegisterMethodRow(
    title: String,
    subtitle: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text take all the remaining width, so long subtitles wrap and the
        // chevron stays at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = TitleColor, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.height(6.dp))
            Text(subtitle, color = SubColor, fontSize = 13.sp, lineHeight = 18.sp)
        }
        Spacer(modifier = Modifier.width(8.dp))
        Text("›", color = Color(0xFFC0C4CC), fontSize = 22.sp)
    }
}
