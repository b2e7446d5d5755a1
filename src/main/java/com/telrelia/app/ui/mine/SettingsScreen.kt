/*
 * Builds the settings page as one composable. It keeps the media cache size in local state, fills
 * it once on entry, and reads it again after a clear so the row and the dialog show the current
 * value. A social bind state is loaded once at the same time, and its phone flag decides whether
 * the bind-phone row appears. Every destination is handed to a caller-supplied callback. The only
 * work done in place is clearing the cache, opening the store rating page and logging out through
 * AuthRepository, which branches on the logout result.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.repository.AuthRepository
import com.telrelia.app.debug.isInternalBuild
import com.telrelia.app.media.MediaCacheManager
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.util.AppStoreHelper
import kotlinx.coroutines.launch

/**
 * Only onBack, onLogout, onSwitchedAfterLogout and onSwitchAccount are required. Every other
 * callback defaults to an empty lambda, so a row whose callback is not passed in does nothing when
 * tapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onAccountManage: () -> Unit = {},
    onAddressManage: () -> Unit = {},
    onPaymentAccount: () -> Unit = {},
    onPushSettings: () -> Unit = {},
    onBindPhone: () -> Unit = {},
    onPolicy: (Int) -> Unit = {},
    onPrivacyPermission: () -> Unit = {},
    onLogout: () -> Unit,
    onSwitchedAfterLogout: () -> Unit,
    onSwitchAccount: () -> Unit,
    onCrashLog: () -> Unit = {},
    onFeedback: () -> Unit = {},
    onAbout: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts at 0, so the row shows the formatted size of zero until the first calculation
    // finishes.
    var cacheSizeBytes by remember { mutableLongStateOf(0L) }
    var showClearDialog by remember { mutableStateOf(false) }
    // Keyed on cacheSizeBytes, so formatting runs again only when the byte count changes. Both the
    // row hint and the dialog text read this one string.
    val cacheSizeText = remember(cacheSizeBytes) { MediaCacheManager.formatSize(cacheSizeBytes) }
    // Only hasPhone and reloadProfile are used here. The first controls one row, and the second
    // runs once when the screen enters composition.
    val social = rememberSocialBindState()

    // Launches in the composition-bound scope, so an unfinished calculation is cancelled when the
    // screen leaves composition. Writing the result into state triggers recomposition of the hint.
    fun reloadCacheSize() {
        scope.launch {
            cacheSizeBytes = MediaCacheManager.calculateSizeBytes(context)
        }
    }

    // The Unit key makes this run once per entry into composition, not on every recomposition.
    // reloadCacheSize starts its own coroutine, so the size calculation does not hold back the
    // profile reload.
    LaunchedEffect(Unit) {
        reloadCacheSize()
        social.reloadProfile()
    }

    // Tapping outside, cancel and confirm all reset the flag, so the dialog never stays open after
    // any of these choices.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = { Text("清除缓存") },
            text = {
                Text(
                    "将清除图片和视频缓存（约 $cacheSizeText），" +
                        "下次查看会重新加载。不会退出登录。"
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showClearDialog = false
                    scope.launch {
                        // The size is recomputed after clearing instead of being set to zero, so
                        // the hint shows whatever remains on disk. The toast appears only after
                        // both steps finish.
                        MediaCacheManager.clear(context)
                        cacheSizeBytes = MediaCacheManager.calculateSizeBytes(context)
                        AppToast.show("缓存已清除")
                    }
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) { Text("取消") }
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Text("返回", fontSize = 14.sp)
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color(0xFFF5F6F8))
                .verticalScroll(rememberScrollState())
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
            ) {
                SettingsRow("账号管理", showArrow = true, onClick = onAccountManage)
                SettingsDivider()
                SettingsRow("地址管理", showArrow = true, onClick = onAddressManage)
                SettingsDivider()
                SettingsRow("收款账户", showArrow = true, onClick = onPaymentAccount)
                SettingsDivider()
                SettingsRow("推送设置", showArrow = true, onClick = onPushSettings)
                // The divider sits inside the condition, so hiding the row never leaves two
                // dividers next to each other.
                if (!social.hasPhone) {
                    SettingsDivider()
                    SettingsRow("绑定手机号", onClick = onBindPhone)
                }
                SettingsDivider()
                SettingsRow("意见反馈", showArrow = true, onClick = onFeedback)
                SettingsDivider()
                // openRatePage returns false when no store can handle the request, and that case
                // only shows a toast.
                SettingsRow("帮助知回收评分", showArrow = true, onClick = {
                    val ok = AppStoreHelper.openRatePage(context)
                    if (!ok) AppToast.show("未找到可用的应用商店")
                })
                SettingsDivider()
                SettingsRow("清除缓存", subtitle = cacheSizeText, onClick = { showClearDialog = true })
                SettingsDivider()
                SettingsRow("关于我们", showArrow = true, onClick = onAbout)
                // The crash log entry, with its divider, exists only when isInternalBuild is
                // true.
                if (isInternalBuild) {
                    SettingsDivider()
                    SettingsRow("崩溃日志", onClick = onCrashLog)
                }
            }
            Spacer(Modifier.height(10.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
            ) {
                // The three policy rows share one callback and differ only by the number passed:
                // 1, 2 or 3. The caller decides which page each number opens.
                SettingsRow("用户协议", onClick = { onPolicy(ProtocolIds.USER_AGREEMENT) })
                SettingsDivider()
                SettingsRow("隐私政策", onClick = { onPolicy(ProtocolIds.PRIVACY) })
                SettingsDivider()
                SettingsRow("权限说明", onClick = { onPolicy(ProtocolIds.PERMISSIONS) })
                SettingsDivider()
                SettingsRow("隐私权限管理", onClick = onPrivacyPermission)
            }
            Spacer(Modifier.height(10.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
            ) {
                // A centered Text stands in for SettingsRow here. Because clickable comes before
                // padding, the whole padded area responds to taps.
                Text(
                    text = "切换账号",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onSwitchAccount)
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    color = Color(0xFF1F2733),
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center
                )
                SettingsDivider()
                Text(
                    text = "退出登录",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Runs in the composition scope, so leaving the screen while logout is
                            // still running cancels the coroutine before either callback fires.
                            scope.launch {
                                // A new repository is made for each tap. SwitchedTo means another
                                // account is now active, so its displayName is shown and
                                // onSwitchedAfterLogout is called. LoggedOut calls onLogout.
                                val authRepo = AuthRepository()
                                when (val out = authRepo.logout()) {
                                    is AuthRepository.LogoutResult.SwitchedTo -> {
                                        AppToast.show("已切换到 ${out.displayName}")
                                        onSwitchedAfterLogout()
                                    }
                                    AuthRepository.LogoutResult.LoggedOut -> onLogout()
                                }
                            }
                        }
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    color = Color(0xFFE53935),
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
