/*
 * The login destination. It hosts LoginViewModel and shows one of its four steps: the form (a
 * one-click card while the carrier check allows it, otherwise phone and SMS code, with the
 * agreement row and the WeChat and QQ buttons), the account list for a phone, and the two
 * new-user panes. The one-shot flags of the state are turned into the caller's callbacks here:
 * success into onComplete, a skip request into onPopBack and the exit to switch-account into
 * onDismiss.
 */
package com.telrelia.app.ui.login

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.jpush.JPushHelper
import com.telrelia.app.util.findComponentActivity

/**
 * Brand green for the primary button, the checked box, the protocol links and the send-code label
 * while it is enabled.
 */
private val LoginGreen = Color(0xFF11B658)
private val TitleColor = Color(0xFF1D232F)
/**
 * Secondary grey for subtitles and links, the agreement text, and the send-code label while it is
 * blocked.
 */
private val SubColor = Color(0xFF888888)
/**
 * Fill of the round WeChat and QQ buttons.
 */
private val SocialBg = Color(0xFFF2F3F5)

/**
 * entryIntent and targetUserId come from the route and are applied once per change. onOpenProtocol
 * gets the id of a tapped protocol link, from the agreement row or the dialog.
 */
@Composable
fun LoginScreen(
    onComplete: () -> Unit,
    onPopBack: () -> Unit,
    onOpenProtocol: (Int) -> Unit,
    entryIntent: LoginEntryIntent = LoginEntryIntent.Default,
    targetUserId: Int = 0,
    onDismiss: () -> Unit = onPopBack,
    viewModel: LoginViewModel = viewModel(),
) {
    // Each emission of the state flow recomposes the pane chosen by state.step below.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Remembered per context. The activity goes to the one-click and QQ calls, which both need it.
    val activity = remember(context) { context.findComponentActivity() }

    LaunchedEffect(entryIntent, targetUserId) {
        // Keyed on both values, so recomposing with the same intent and user id does not apply
        // them again. A change of either does.
        viewModel.applyEntryIntent(entryIntent, targetUserId)
    }
    // 登录成功即已同意隐私政策：初始化极光推送（会补报 Registration ID），再交给调用方离开登录页。
    LaunchedEffect(state.success) {
        // Guarding on false means the initial false value, or a later reset to false, never
        // triggers onComplete.
        if (!state.success) return@LaunchedEffect
        JPushHelper.markPrivacyAcceptedAndInit(context)
        onComplete()
    }
    LaunchedEffect(state.requestSkipLogin) {
        // The flag is consumed before popping. Otherwise a screen that stayed in, or came back
        // into, composition with the flag still true would restart this effect and pop again.
        if (!state.requestSkipLogin) return@LaunchedEffect
        viewModel.consumeSkipLogin()
        onPopBack()
    }
    LaunchedEffect(state.exitToSwitchAccount) {
        if (!state.exitToSwitchAccount) return@LaunchedEffect
        // Same order as the skip flag: the flag is cleared first, then the caller dismisses, so
        // the exit fires once per request.
        viewModel.consumeExitToSwitchAccount()
        onDismiss()
    }
    // The ViewModel decides whether the one-click page may open by itself; this only asks again
    // whenever the probe result or the chosen mode changes.
    LaunchedEffect(state.step, state.oneClickAvailable, state.preferSmsLogin) {
        // Runs only on the form step. Moving to an account or new-user pane restarts the effect
        // without presenting, and coming back to Form asks again.
        if (state.step == LoginStep.Form) viewModel.presentOneClickAuthPage(activity)
    }

    // Exactly one pane shows at a time. The three sub-steps all return through backFromSubStep.
    when (state.step) {
        // Shows the accounts for state.phone. canAddNew comes from phoneAccountsHasMore, and
        // selectedUserId marks the account whose selection is in progress.
        LoginStep.SelectAccount -> PhoneAccountSelectPane(
            phone = state.phone,
            accounts = state.phoneAccounts,
            canAddNew = state.phoneAccountsHasMore,
            loading = state.loading,
            selectedUserId = state.selectingUserId,
            onBack = viewModel::backFromSubStep,
            onSelect = viewModel::selectPhoneAccount,
            onAddNewUser = viewModel::openAddNewUser,
        )
        // First new-user pane: the phone for the new account, confirmed by confirmAddUserPhone.
        LoginStep.AddUserPhone -> AddUserPhonePane(
            phone = state.newUserPhone,
            loading = state.loading,
            onPhoneChange = viewModel::setNewUserPhone,
            onBack = viewModel::backFromSubStep,
            onNext = viewModel::confirmAddUserPhone,
        )
        // Second new-user pane: the username, submitted by confirmCreateNewUser.
        LoginStep.AddUserName -> AddUserNamePane(
            username = state.newUsername,
            loading = state.loading,
            onUsernameChange = viewModel::setNewUsername,
            onBack = viewModel::backFromSubStep,
            onSubmit = viewModel::confirmCreateNewUser,
        )
        // The form closes through onPopBack, the same way as a skip.
        LoginStep.Form -> LoginForm(
            state = state,
            onClose = onPopBack,
            onOpenProtocol = onOpenProtocol,
            onPhoneChange = viewModel::setPhone,
            onCodeChange = viewModel::setSmsCode,
            onSendCode = viewModel::sendSmsCode,
            onAgreeChange = viewModel::setAgree,
            onLogin = viewModel::login,
            onOneClick = { viewModel.requestOneClickLogin(activity) },
            onOtherPhone = viewModel::openSmsLogin,
            onBackToOneClick = viewModel::backToOneClickLogin,
            onWeChat = viewModel::requestWeChatLogin,
            onQQ = { viewModel.requestQQLogin(activity) },
        )
    }

    // The agreement dialog is drawn after the pane, so it sits on top of whichever step is shown.
    // Agreeing goes to confirmAgreeAndLogin; declining only dismisses the dialog.
    if (state.showAgreeDialog) {
        LoginAgreeDialog(
            protocols = state.protocols,
            onDisagree = viewModel::dismissAgreeDialog,
            onAgree = viewModel::confirmAgreeAndLogin,
            onOpenProtocol = onOpenProtocol,
        )
    }
}

@Composable
private fun LoginForm(
    state: LoginUiState,
    onClose: () -> Unit,
    onOpenProtocol: (Int) -> Unit,
    onPhoneChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onSendCode: () -> Unit,
    onAgreeChange: (Boolean) -> Unit,
    onLogin: () -> Unit,
    onOneClick: () -> Unit,
    onOtherPhone: () -> Unit,
    onBackToOneClick: () -> Unit,
    onWeChat: () -> Unit,
    onQQ: () -> Unit,
) {
    // On the form, system back leaves login the same way as the close button.
    BackHandler(onBack = onClose)
    // Attached to the code field only in SMS mode. In one-click mode it is not attached.
    val codeFocus = remember { FocusRequester() }
    // A new nonce means a code was just sent, so the code field takes focus.
    LaunchedEffect(state.focusSmsCodeNonce) {
        // A nonce of 0 is the start value and does not focus. requestFocus throws when the
        // requester is not attached to a composed field, for example in one-click mode, and
        // runCatching absorbs that.
        if (state.focusSmsCodeNonce > 0) runCatching { codeFocus.requestFocus() }
    }
    // One-click shows only when the probe allows it, the user has not chosen SMS, and SMS is not
    // forced. For example, available with preferSmsLogin true shows the SMS form, still with the
    // way back below.
    val oneClickMode = state.oneClickAvailable && !state.preferSmsLogin && !state.forceSmsLogin
    // The entry intents fix the title. Only the default entry takes its title from the mode.
    val title = when (state.entryIntent) {
        LoginEntryIntent.AddExisting -> "添加已有账号"
        LoginEntryIntent.CreateNew -> "创建新账号"
        LoginEntryIntent.CreateWithNewPhone -> "新手机号创建"
        else -> if (oneClickMode) "本机号码一键登录" else "手机号登录"
    }

    Scaffold(containerColor = Color.White) { insets ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(insets)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
        ) {
            // Same exit as system back, handled by the BackHandler above.
            IconButton(onClick = onClose, modifier = Modifier.padding(top = 4.dp)) {
                Icon(Icons.Default.Close, contentDescription = "关闭", tint = TitleColor)
            }
            Spacer(Modifier.height(16.dp))
            Text(title, color = TitleColor, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(28.dp))

            if (oneClickMode) {
                // The masked number is blank until the state carries one.
                Text(
                    state.oneClickMaskPhone.orEmpty(),
                    color = TitleColor,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
                // The carrier line and its spacer appear only when a carrier label is known.
                state.oneClickCarrierLabel?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = SubColor, fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
                }
                Spacer(Modifier.height(28.dp))
                // The button is disabled and shows a spinner while state.loading, so a second tap
                // cannot start another one-click request.
                PrimaryButton(text = "本机号码一键登录", loading = state.loading, onClick = onOneClick)
                TextButton(onClick = onOtherPhone, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text("其他手机号登录", color = SubColor, fontSize = 14.sp)
                }
            } else {
                // A phone keyboard is requested; validation of the number is left to the
                // ViewModel.
                OutlinedTextField(
                    value = state.phone,
                    onValueChange = onPhoneChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("手机号") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                )
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = state.smsCode,
                        onValueChange = onCodeChange,
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(codeFocus),
                        label = { Text("验证码") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    Spacer(Modifier.width(12.dp))
                    // The countdown and a send in flight both block another send.
                    TextButton(
                        onClick = onSendCode,
                        enabled = state.smsCountdown == 0 && !state.sendingCode
                    ) {
                        // While counting down, the label reads seconds left; for example 59 shows
                        // "59s后重发". At 0 it reads "获取验证码" and turns green unless a send is still
                        // in flight.
                        Text(
                            if (state.smsCountdown > 0) "${state.smsCountdown}s后重发" else "获取验证码",
                            color = if (state.smsCountdown > 0 || state.sendingCode) SubColor else LoginGreen,
                            fontSize = 14.sp
                        )
                    }
                }
                // A hint line shown under the code field only when the state carries mockSmsHint.
                state.mockSmsHint?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = SubColor, fontSize = 12.sp)
                }
                Spacer(Modifier.height(28.dp))
                // The login button follows the same loading lock as the one-click button.
                PrimaryButton(text = "登录", loading = state.loading, onClick = onLogin)
                // The way back to one-click depends only on availability and the force flag, not
                // on preferSmsLogin. A user who chose SMS can return, while a forced SMS login
                // cannot.
                if (state.oneClickAvailable && !state.forceSmsLogin) {
                    TextButton(onClick = onBackToOneClick, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                        Text("本机号码一键登录", color = SubColor, fontSize = 14.sp)
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            // The agreement row shows in both modes. Its checkbox is the state.agree that the
            // agreement dialog stands in for.
            AgreeRow(
                agree = state.agree,
                protocols = state.protocols,
                onAgreeChange = onAgreeChange,
                onOpenProtocol = onOpenProtocol
            )

            // WeChat and QQ sign in to their own account, so the phone-account entries leave
            // them out.
            if (state.entryIntent == LoginEntryIntent.Default) {
                // The social section sits below the agreement row and appears only for the default
                // entry.
                Spacer(Modifier.height(48.dp))
                Text(
                    "其他登录方式",
                    color = SubColor,
                    fontSize = 13.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
                Spacer(Modifier.height(14.dp))
                // Both social buttons are centered 40dp apart and are disabled while any login is
                // loading.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(40.dp, Alignment.CenterHorizontally)
                ) {
                    SocialButton(label = "微信", enabled = !state.loading, onClick = onWeChat)
                    SocialButton(label = "QQ", enabled = !state.loading, onClick = onQQ)
                }
                Spacer(Modifier.height(36.dp))
            }
        }
    }
}

@Composable
private fun PrimaryButton(text: String, loading: Boolean, onClick: () -> Unit) {
    // enabled is tied to loading, and the label swaps for a white spinner, so the button cannot be
    // pressed twice for one request.
    Button(
        onClick = onClick,
        enabled = !loading,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = RoundedCornerShape(24.dp),
        colors = ButtonDefaults.buttonColors(containerColor = LoginGreen)
    ) {
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.White)
        } else {
            Text(text, fontSize = 16.sp)
        }
    }
}

/**
 * The checkbox and the protocol titles; each title opens its protocol by id.
 */
@Composable
private fun AgreeRow(
    agree: Boolean,
    protocols: List<LoginProtocolItem>,
    onAgreeChange: (Boolean) -> Unit,
    onOpenProtocol: (Int) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = agree,
            onCheckedChange = onAgreeChange,
            colors = CheckboxDefaults.colors(checkedColor = LoginGreen)
        )
        val linkStyles = TextLinkStyles(style = SpanStyle(color = LoginGreen))
        // The lead-in text comes first, then each protocol after a space as its own clickable
        // span. With no protocols only the lead-in shows.
        val text = buildAnnotatedString {
            append("我已阅读并同意")
            protocols.forEach { item ->
                append(" ")
                // The tag is "login_protocol_" plus the id, so each protocol gets its own tag. The
                // click only calls onOpenProtocol with the id; no URL is opened.
                withLink(
                    LinkAnnotation.Clickable(
                        "login_protocol_${item.id}",
                        linkStyles,
                        LinkInteractionListener { onOpenProtocol(item.id) }
                    )
                ) {
                    append(item.title)
                }
            }
        }
        // BasicText renders the link annotations and routes taps on them, while taps elsewhere in
        // the text do nothing.
        BasicText(text = text, style = TextStyle(color = SubColor, fontSize = 12.sp, lineHeight = 18.sp))
    }
}

@Composable
private fun SocialButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the ripple are round. When
    // disabled the circle looks the same but ignores taps.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(SocialBg)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = TitleColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
