/*
 * Compose panes for a phone-number login flow: one lists the accounts tied to a phone so the user
 * can log into one or start adding a new user, and two form panes collect a phone number and then
 * a username for that new user. Every pane receives its values, loading flag and selection as
 * parameters and reports each action through callbacks, so the caller owns navigation, input state
 * and network work. The account list also reads the app-wide account and token stores to find
 * which listed account is currently logged in. Each pane installs a BackHandler that sends system
 * back to the same onBack as its top bar.
 */
package com.telrelia.app.ui.login

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telrelia.app.R
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.PhoneAccountItem
import com.telrelia.app.data.local.SavedAccount
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.ui.components.MineSubPageTopBar

private val PageBg = Color(0xFFF5F6F8)
private val CardBg = Color.White
private val TitleColor = Color(0xFF1D232F)
private val SubColor = Color(0xFF888888)
private val LoggedInGray = Color(0xFFB0B4BC)
private val LoginRed = Color(0xFFE53935)
private val ThemeGreen = Color(0xFF11B658)

@Composable
fun PhoneAccountSelectPane(
    phone: String,
    accounts: List<PhoneAccountItem>,
    canAddNew: Boolean,
    loading: Boolean,
    selectedUserId: Int?,
    onBack: () -> Unit,
    onSelect: (Int) -> Unit,
    onAddNewUser: () -> Unit
) {
    // System back goes to the same onBack as the top-bar arrow, so both ways out of the pane
    // behave alike.
    BackHandler(onBack = onBack)

    // Until the flows emit, the initial values (no saved accounts, blank token) apply, which makes
    // currentUserId 0.
    val savedAccounts = TelreliaApp.instance.accountStore.accountsFlow.collectAsState(initial = emptyList())
    val currentToken = TelreliaApp.instance.tokenStore.tokenFlow.collectAsState(initial = "")
    // Recomputed only when the saved accounts or the token change. It looks for the saved account
    // holding the current token with a positive userId, and uses 0 for "none". Example: token
    // "abc" with saved entries (userId 0, "abc") and (userId 7, "abc") gives 7, because the entry
    // with id 0 is skipped.
    val currentUserId = remember(savedAccounts.value, currentToken.value) {
        if (currentToken.value.isBlank()) 0
        else savedAccounts.value.firstOrNull { it.token == currentToken.value && it.userId > 0 }?.userId ?: 0
    }

    Scaffold(
        containerColor = PageBg,
        topBar = { MineSubPageTopBar("选择账号", onBack) }
    ) { insets ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(insets)
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            item {
                // The intro sentence shows the phone as returned by LoginViewModel.maskPhone, not
                // the raw value passed in.
                Text(
                    text = "已为你展示${LoginViewModel.maskPhone(phone)}手机号关联的账号。登录后，可在切换账号列表快捷切换至其他账号。",
                    color = SubColor,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
            }
            // Keyed by user_id so each card keeps its identity when the list changes; LazyColumn
            // requires these keys to be unique. A card is marked logged in only when currentUserId
            // > 0, so an account with user_id 0 is never marked when nothing matched. The spinner
            // shows only on the card whose id equals selectedUserId, while every card is disabled
            // during loading, which blocks a second selection.
            items(accounts.size, key = { accounts[it].user_id }) { index ->
                PhoneAccountCard(
                    item = accounts[index],
                    loggedIn = accounts[index].user_id == currentUserId && currentUserId > 0,
                    loading = loading && selectedUserId == accounts[index].user_id,
                    enabled = !loading,
                    onClick = {
                        if (accounts[index].user_id != currentUserId) {
                            // Tapping the account that is already logged in does nothing; only
                            // other accounts reach onSelect with their user_id.
                            onSelect(accounts[index].user_id)
                        }
                    }
                )
            }
            // The add-new entry appears only when canAddNew. Its String key cannot equal any Int
            // user_id key.
            if (canAddNew) {
                item(key = "add_new_user") {
                    AddNewUserCard(enabled = !loading, onClick = onAddNewUser)
                }
            }
        }
    }
}

/**
 * One account row: avatar, username and optional real name, then an action area. loggedIn picks a
 * plain gray "已登录" label or a red "登录" pill, and loading swaps either label for a spinner of
 * matching color.
 */
@Composable
private fun PhoneAccountCard(
    item: PhoneAccountItem,
    loggedIn: Boolean,
    loading: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(CardBg)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A non-blank resolved URL is used as the image model. A null or blank result falls back
        // to the bundled default drawable, and AsyncImage accepts either form.
        val model = resolveMediaUrl(item.avatar)?.takeIf { it.isNotBlank() } ?: R.drawable.user_default
        AsyncImage(
            model = model,
            contentDescription = null,
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color(0xFFEEF2F7)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the name column all the leftover width, so the action area stays at the
        // right edge and a long username is ellipsized.
        Column(Modifier.weight(1f)) {
            Text(
                item.username.ifBlank { "用户" },
                color = TitleColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The real name is trimmed, so null or whitespace-only hides both the second line and
            // its spacer.
            val realname = item.realname?.trim() ?: ""
            if (realname.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    realname,
                    color = SubColor,
                    fontSize = 13.sp,
                    maxLines = 1
                )
            }
        }
        // Even the logged-in label stays clickable, but the list's onClick ignores the current
        // account.
        if (loggedIn) {
            Box(
                modifier = Modifier
                    .height(30.dp)
                    .clickable(enabled = enabled && !loading, onClick = onClick)
                    .padding(horizontal = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = LoggedInGray
                    )
                } else {
                    Text(
                        "已登录",
                        color = LoggedInGray,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        } else {
            // clip comes before background and clickable, so the red fill and the press ripple
            // both follow the rounded corners. Clicks are off while the pane is loading or this
            // card is loading.
            Box(
                modifier = Modifier
                    .height(30.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(LoginRed)
                    .clickable(enabled = enabled && !loading, onClick = onClick)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = Color.White
                    )
                } else {
                    Text(
                        "登录",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

/**
 * Last row of the list. The whole row is one tap target and is disabled while the pane is loading.
 */
@Composable
private fun AddNewUserCard(
    enabled: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(CardBg)
            .border(1.dp, Color(0xFFE8ECF0), RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The plus icon sits in a 48dp circle, the same size and color as the account avatars, so
        // this row lines up with the account rows.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color(0xFFEEF2F7)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Default.Add,
                contentDescription = null,
                tint = ThemeGreen,
                modifier = Modifier.size(26.dp)
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "添加新用户",
                color = TitleColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "使用同一手机号创建新账号",
                color = SubColor,
                fontSize = 13.sp
            )
        }
    }
}

/**
 * First step of adding a user: a single phone field and a "下一步" button. The pane does no
 * validation; the caller checks the number in onNext.
 */
@Composable
fun AddUserPhonePane(
    phone: String,
    loading: Boolean,
    onPhoneChange: (String) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit
) {
    BackHandler(onBack = onBack)

    Scaffold(
        containerColor = Color.White,
        topBar = { MineSubPageTopBar("添加新用户", onBack) }
    ) { insets ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(insets)
                .padding(horizontal = 24.dp, vertical = 20.dp)
        ) {
            Text(
                "请输入手机号",
                color = TitleColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "同手机号辅助创建需使用已验证的手机号",
                color = SubColor,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(20.dp))
            // Controlled field: each keystroke goes to onPhoneChange, and the shown text changes
            // only when the caller passes a new phone back in. KeyboardType.Phone only picks the
            // keyboard layout and does not filter characters.
            OutlinedTextField(
                value = phone,
                onValueChange = onPhoneChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("手机号") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
            )
            Spacer(Modifier.height(28.dp))
            // Disabled while loading to stop repeated submits. Unlike the username pane, it shows
            // no spinner.
            Button(
                onClick = onNext,
                enabled = !loading,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ThemeGreen)
            ) {
                Text("下一步", fontSize = 16.sp)
            }
        }
    }
}

/**
 * Second step of adding a user: a username field that takes focus on entry, and a submit button
 * that shows a spinner while loading.
 */
@Composable
fun AddUserNamePane(
    username: String,
    loading: Boolean,
    onUsernameChange: (String) -> Unit,
    onBack: () -> Unit,
    onSubmit: () -> Unit
) {
    BackHandler(onBack = onBack)
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Runs once when the pane enters composition. Effects run after the composition is applied, so
    // the FocusRequester is already attached to the field when requestFocus is called. The
    // keyboard controller may be null, in which case only focus moves.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    Scaffold(
        containerColor = Color.White,
        topBar = { MineSubPageTopBar("设置用户名", onBack) }
    ) { insets ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(insets)
                .padding(horizontal = 24.dp, vertical = 20.dp)
        ) {
            Text(
                "请输入用户名",
                color = TitleColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "创建后可在本设备切换账号列表中管理",
                color = SubColor,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(20.dp))
            // Controlled like the phone field: the text updates only through onUsernameChange and
            // the caller.
            OutlinedTextField(
                value = username,
                onValueChange = onUsernameChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                label = { Text("用户名") },
                singleLine = true
            )
            Spacer(Modifier.height(28.dp))
            Button(
                onClick = onSubmit,
                enabled = !loading,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ThemeGreen)
            ) {
                // While loading, the label becomes a spinner and the button is disabled, so the
                // user sees the pending create-and-login and cannot submit twice.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = Color.White
                    )
                } else {
                    Text("创建并登录", fontSize = 16.sp)
                }
            }
        }
    }
}
