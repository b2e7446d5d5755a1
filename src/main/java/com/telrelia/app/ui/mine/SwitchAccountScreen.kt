/*
 * Shows the saved accounts from the account store as a list, marks the one in use, and switches to
 * another when its row is tapped. The list, the active id and the current token come from three
 * flows. Tapping a row with no token goes to re-login, tapping the current row does nothing, and
 * any other tap starts a switch coroutine through AuthRepository. While that coroutine runs, the
 * `switching` state holds that account's id, which blocks further taps and shows a spinner on that
 * row. An add-account row below the list opens or closes two option rows whose taps go to the
 * caller's callbacks.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telrelia.app.R
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.local.SavedAccount
import com.telrelia.app.data.repository.AuthRepository
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.MineSubPageTopBar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Colors shared by every row composable below.
 */
private val PageBg = Color.White
private val TitleColor = Color(0xFF1F2733)
private val SubColor = Color(0xFF8A9199)
private val WarnColor = Color(0xFFE53935)
private val AccentGreen = Color(0xFF11B658)

@Composable
fun SwitchAccountScreen(
    onBack: () -> Unit,
    onAddExistingAccount: () -> Unit,
    onCreateNewAccount: () -> Unit,
    onReLoginAccount: (SavedAccount) -> Unit,
    onSwitched: () -> Unit,
) {
    // Each flow is collected with a blank starting value, so the first frame shows an empty list
    // and a blank token, and no row counts as current until the flows emit.
    val app = TelreliaApp.instance
    val accounts by app.accountStore.accountsFlow.collectAsState(initial = emptyList())
    val activeId by app.accountStore.activeAccountIdFlow.collectAsState(initial = "")
    val currentToken by app.tokenStore.tokenFlow.collectAsState(initial = "")
    val scope = rememberCoroutineScope()
    // Holds the id of the account being switched, or null when idle; the tap guard and the row
    // spinner both read it.
    val switching = remember { mutableStateOf<String?>(null) }
    // Keeps the last launched switch coroutine. The scope belongs to this composition, so leaving
    // the screen cancels a switch still in flight.
    val switchJob = remember { mutableStateOf<Job?>(null) }
    val expanded = remember { mutableStateOf(false) }

    // An account is current when it holds the active token, or matches the active id.
    fun isCurrent(account: SavedAccount): Boolean =
        currentToken.isNotBlank() && account.token.isNotBlank() &&
            (account.token == currentToken || (activeId.isNotBlank() && account.id == activeId))

    Scaffold(
        topBar = { MineSubPageTopBar("切换账号", onBack) },
        containerColor = PageBg,
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Adding the index to the id keeps keys unique even if two saved accounts share an id;
            // a row's key changes when its position shifts.
            itemsIndexed(
                accounts,
                key = { index, account -> "${account.id}_$index" },
            ) { _, account ->
                val current = isCurrent(account)
                // A blank stored token means this account cannot switch directly and must log in
                // again.
                val needsLogin = account.token.isBlank()
                val isSwitching = switching.value == account.id
                AccountRow(
                    account = account,
                    isCurrent = current,
                    needsLogin = needsLogin,
                    isSwitching = isSwitching,
                    onClick = {
                        // Ignore taps while a switch is in progress.
                        if (switching.value != null) return@AccountRow
                        when {
                            // needsLogin is checked first so an account without a token always
                            // goes to re-login. A tap on the current account is a no-op.
                            needsLogin -> onReLoginAccount(account)
                            isCurrent(account) -> Unit
                            else -> {
                                // Setting the id before launching means a second tap arriving
                                // before the coroutine starts is already rejected by the guard
                                // above.
                                switching.value = account.id
                                // Because the guard blocks taps while a switch runs, any earlier
                                // job has normally finished by now; cancelling it only makes sure
                                // that at most one job is tracked.
                                switchJob.value?.cancel()
                                switchJob.value = scope.launch {
                                    try {
                                        // A new repository is created for each switch; the three
                                        // result cases below are all handled.
                                        when (val result = AuthRepository().switchAccount(account.id)) {
                                            AuthRepository.SwitchAccountResult.Success -> {
                                                AppToast.show("已切换账号")
                                                // The caller is told about the switch only on
                                                // success; the toast is shown first.
                                                onSwitched()
                                            }
                                            is AuthRepository.SwitchAccountResult.NeedReLogin -> {
                                                AppToast.show("登录已过期，请重新登录")
                                                // Re-login uses the account carried by the result,
                                                // not the row that was tapped.
                                                onReLoginAccount(result.account)
                                            }
                                            // Failed only shows a toast; the user stays on this
                                            // screen and can tap again.
                                            AuthRepository.SwitchAccountResult.Failed -> {
                                                AppToast.show("切换失败，请稍后重试")
                                            }
                                        }
                                    } catch (e: CancellationException) {
                                        // On the JVM, coroutine cancellation throws this same
                                        // exception type. Rethrowing it lets cancellation finish
                                        // instead of falling into the generic catch and showing a
                                        // failure toast.
                                        throw e
                                    } catch (_: Exception) {
                                        // Any other exception shows the same message as a Failed
                                        // result.
                                        AppToast.show("切换失败，请稍后重试")
                                    } finally {
                                        // Runs for every outcome, cancellation included, so the
                                        // spinner clears and rows accept taps again.
                                        switching.value = null
                                    }
                                }
                            }
                        }
                    },
                )
                HorizontalDivider(Modifier.padding(start = 72.dp), thickness = 0.5.dp, color = Color(0xFFEEF1F5))
            }

            // The add row only flips `expanded`; the option rows below are added or removed based
            // on it.
            item(
                key = "add_account",
            ) {
                AddAccountRow(
                    expanded = expanded.value,
                    onClick = { expanded.value = !expanded.value },
                )
            }
            // The two option items exist only while expanded, and they use fixed keys so the list
            // can tell them apart from account rows.
            if (expanded.value) {
                item(key = "add_existing") {
                    AddOptionRow(
                        title = "添加已有账号",
                        subtitle = "登录手机号下已有用户",
                        onClick = onAddExistingAccount,
                    )
                }
                item(key = "create_new") {
                    AddOptionRow(
                        title = "创建新账号",
                        subtitle = "使用手机号注册新用户",
                        onClick = onCreateNewAccount,
                    )
                }
            }
            // The hint item is always the last item in the list, after the add rows.
            item(
                key = "hint",
                content = {
                    Text(
                        text = "点击账号即可切换；未登录的账号会跳转手机号登录",
                        color = SubColor,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(20.dp),
                    )
                },
            )
        }
    }
}

/**
 * Draws one account row. The whole row is disabled while it is switching. The login badge has its
 * own click handler with the same onClick, so tapping the badge acts like tapping the row.
 */
@Composable
private fun AccountRow(
    account: SavedAccount,
    isCurrent: Boolean,
    needsLogin: Boolean,
    isSwitching: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !isSwitching, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the resolved avatar URL when it is non-blank; otherwise it falls back to the
        // bundled default drawable.
        AsyncImage(
            model = resolveMediaUrl(account.avatarUrl).takeIf { it.isNotBlank() }
                ?: R.drawable.user_default,
            contentDescription = null,
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color(0xFFEEF2F7)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the text column take the remaining width, which keeps the trailing
        // indicator at the row's end and lets long names end in an ellipsis.
        Column(Modifier.weight(1f)) {
            // A blank display name falls back to a fixed label, so the title line is never empty.
            Text(
                account.displayName.takeIf { it.isNotBlank() } ?: "用户",
                color = TitleColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle and its spacer are left out together when the subtitle is blank, so
            // single-line rows have no extra gap.
            if (account.subtitle.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = account.subtitle,
                    color = SubColor,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        when {
            // The indicators are checked in priority order: the spinner, then the login badge,
            // then the check mark. At most one is drawn, and a row that is not current and has a
            // token gets none.
            isSwitching -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                    color = AccentGreen,
                )
            }
            needsLogin -> {
                Text(
                    text = "登录",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(WarnColor)
                        .clickable(onClick = onClick)
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                )
            }
            isCurrent -> {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = "当前账号",
                    modifier = Modifier.size(22.dp),
                    tint = AccentGreen,
                )
            }
        }
    }
}

/**
 * The leading plus icon sits in a 48dp box, the same size as an avatar, so it lines up with the
 * account rows. The label changes with the expanded state.
 */
@Composable
private fun AddAccountRow(
    expanded: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(28.dp), tint = TitleColor)
        }
        Spacer(Modifier.width(12.dp))
        Text(
            text = if (expanded) "收起" else "添加或注册新账号",
            color = TitleColor,
            fontSize = 16.sp,
        )
    }
}

@Composable
private fun AddOptionRow(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // Start padding of 80dp equals the row's 20dp padding, a 48dp avatar and a 12dp spacer, so
    // option titles line up with the account names above.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 80.dp, end = 20.dp, top = 12.dp, bottom = 12.dp),
    ) {
        Text(title, color = TitleColor, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(2.dp))
        Text(subtitle, color = SubColor, fontSize = 12.sp)
    }
}
