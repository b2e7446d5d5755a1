/*
 * Runs the login screen as one StateFlow of LoginUiState that the UI observes and changes only
 * through the public methods here. The flows covered are SMS code login, one-click number
 * authentication, WeChat and QQ authorization, picking one of several accounts tied to a phone,
 * and creating a new account under a verified phone. At construction it loads protocol titles,
 * probes whether one-click login is possible, and starts collecting the WeChat and QQ auth result
 * streams for the whole ViewModel lifetime. Private flags shared across these flows decide which
 * one may still change state once another has taken over: userChoseSmsLogin,
 * authPageAutoPresented, oneClickSdkTokenAccepted and pendingOneClickAccessToken. Every entry
 * action first checks the agreement flag; if it is unset, the action is stored in pendingAction
 * and confirmAgreeAndLogin replays it after the dialog.
 */
package com.telrelia.app.ui.login

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.TelreliaApp
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.api.ApiException
import com.telrelia.app.data.api.isRawHttpStatusMessage
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.AuthRepository
import com.telrelia.app.data.repository.ProfileRepository
import com.telrelia.app.jpush.JPushHelper
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.mine.isValidUsername
import com.telrelia.app.ui.mine.sanitizeUsername
import com.telrelia.app.util.AliyunNumberAuthHelper
import com.telrelia.app.util.PendingOneClickAccountSelect
import com.telrelia.app.util.QQAuthHelper
import com.telrelia.app.util.WeChatAuthHelper
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Extends AndroidViewModel so the Application context is on hand for the number-auth probe, JPush
 * init and WeChat auth, without holding any Activity strongly.
 */
class LoginViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * A fresh repository per ViewModel; every network login, account lookup and local session
     * switch goes through it.
     */
    internal val repo = AuthRepository()

    /**
     * Every change goes through update with copy, so callbacks from SDKs and coroutines that land
     * close together each apply to the latest state and do not overwrite one another.
     */
    internal val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    /**
     * Holds the running SMS resend countdown so a new send can cancel the old one, and so
     * onCleared can stop it.
     */
    private var countdownJob: Job? = null
    /**
     * Records which gated action opened the agreement dialog, so confirmAgreeAndLogin knows what
     * to resume; with the default Form, a confirm runs login().
     */
    private var pendingAction: PendingLoginAction = PendingLoginAction.Form
    /**
     * Kept weak so a pending agreement dialog does not keep a finished Activity alive; get() can
     * then return null, and startOneClickLogin reports that it cannot open instead of crashing.
     */
    private var pendingOneClickActivity: WeakReference<Activity>? = null
    private var pendingQQActivity: WeakReference<Activity>? = null

    init {
        // Runs first so that a handed-over account selection puts the screen on SelectAccount
        // before the probe and protocol results arrive.
        consumePendingOneClickAccountSelect()
        viewModelScope.launch {
            // A failed protocol fetch is dropped silently, and protocols keeps its initial value.
            runCatching { repo.loginPageAssets() }
                .onSuccess { assets ->
                    val protocols =
                        assets.protocols
                            .orEmpty()
                            .mapNotNull { p ->
                                val id = p.protocol_id ?: p.protocolId ?: return@mapNotNull null
                                // Falls back to name only when the trimmed title is blank; for
                                // example, title "  " with name "Terms" gives "Terms". Items with
                                // no id, or with both fields blank, are skipped.
                                val rawTitle =
                                    p.title?.trim().orEmpty().ifBlank {
                                        p.name?.trim().orEmpty()
                                    }
                                if (rawTitle.isBlank()) return@mapNotNull null
                                LoginProtocolItem(id = id, title = rawTitle)
                            }
                    // These protocol items are later passed to the one-click auth page as
                    // s.protocols.
                    _state.update { it.copy(protocols = protocols) }
                }
        }
        // 异步探测一键登录环境，结果到达后更新状态；已选择短信登录时不再启用一键登录。
        AliyunNumberAuthHelper.probeAvailable(getApplication()) { probe ->
            _state.update {
                // Once SMS is forced or chosen, a late probe result cannot switch one-click back
                // on. The masked phone and carrier label keep their earlier values when the probe
                // does not supply them.
                it.copy(
                    oneClickAvailable = if (it.forceSmsLogin || userChoseSmsLogin) false else probe.available,
                    oneClickEnvChecked = true,
                    oneClickMaskPhone =
                        probe.maskPhone ?: it.oneClickMaskPhone,
                    oneClickCarrierLabel =
                        probe.vendor
                            ?.let { AliyunNumberAuthHelper.carrierServiceLabel(it) }
                            ?: it.oneClickCarrierLabel,
                    preferSmsLogin = if (it.forceSmsLogin || userChoseSmsLogin) true else !probe.available
                )
            }
        }
        // Login results from WeChat and QQ go through their collectors for the whole ViewModel
        // lifetime; results meant for binding flows are skipped there.
        viewModelScope.launch {
            WeChatAuthHelper.authResults.collect(WeChatLoginCollector(this@LoginViewModel, this))
        }
        viewModelScope.launch {
            QQAuthHelper.authResults.collect(QqLoginCollector(this@LoginViewModel, this))
        }
    }

    /**
     * With the Default intent, a handed-over one-click selection or an account list already on
     * screen takes priority, and the call does nothing. Any other SMS-type intent, or a positive
     * target id, forces SMS login and closes the one-click page.
     */
    fun applyEntryIntent(intent: LoginEntryIntent, targetUserId: Int = 0, targetDisplayName: String = "") {
        if (intent == LoginEntryIntent.Default) {
            if (consumePendingOneClickAccountSelect()) return
            if (_state.value.step == LoginStep.SelectAccount && !pendingOneClickAccessToken.isNullOrBlank()) return
        }
        // Zero and negative ids both become 0, which means no target; for example, -3 gives 0,
        // while 42 stays 42 and on its own forces SMS login.
        val safeTargetId = if (targetUserId > 0) targetUserId else 0
        val smsOnlyEntry = intent == LoginEntryIntent.SmsOnly
        val useSmsLogin = smsOnlyEntry ||
            intent == LoginEntryIntent.AddExisting ||
            intent == LoginEntryIntent.CreateNew ||
            intent == LoginEntryIntent.CreateWithNewPhone ||
            safeTargetId > 0

        // Non-SMS entries clear forceSmsLogin but leave oneClickAvailable alone, so one-click
        // comes back only if the earlier probe allowed it.
        if (!useSmsLogin) {
            userChoseSmsLogin = false
            _state.update {
                it.copy(
                    entryIntent = intent,
                    forceSmsLogin = false,
                    targetUserId = safeTargetId,
                    targetDisplayName = targetDisplayName.trim()
                )
            }
            if (intent != LoginEntryIntent.CreateNew) {
                // Resetting here means the next CreateNew entry looks up the current account phone
                // again.
                assistCreateQuotaChecked = false
            }
            return
        }

        userChoseSmsLogin = true
        // Allows presentOneClickAuthPage to auto-present again later, if SMS is released.
        authPageAutoPresented = false
        AliyunNumberAuthHelper.quitLoginPage()
        val cachedProbe = AliyunNumberAuthHelper.cachedProbe()
        // SmsOnly is stored as Default, so phoneLogin and tryShowNeedSelectAccount handle it the
        // same way as a plain entry.
        val effectiveIntent = if (smsOnlyEntry) LoginEntryIntent.Default else intent

        _state.update { current ->
            current.copy(
                entryIntent = effectiveIntent,
                preferSmsLogin = true,
                forceSmsLogin = true,
                targetUserId = safeTargetId,
                targetDisplayName = targetDisplayName.trim(),
                oneClickEnvChecked = true,
                oneClickAvailable = false,
                oneClickMaskPhone = cachedProbe?.maskPhone ?: current.oneClickMaskPhone,
                oneClickCarrierLabel = cachedProbe?.vendor
                    ?.let { AliyunNumberAuthHelper.carrierServiceLabel(it) }
                    ?: current.oneClickCarrierLabel
            )
        }
        // AddExisting always pre-fills the phone. CreateNew does so only on the first entry: two
        // CreateNew calls in a row do one lookup, because the flag stays set until a non-CreateNew
        // intent clears it.
        if (intent == LoginEntryIntent.AddExisting || intent == LoginEntryIntent.CreateNew) {
            val shouldCheckQuota = intent == LoginEntryIntent.CreateNew && !assistCreateQuotaChecked
            if (shouldCheckQuota) assistCreateQuotaChecked = true
            if (intent == LoginEntryIntent.AddExisting || shouldCheckQuota) {
                viewModelScope.launch {
                    val phone = resolveCurrentAccountPhone()
                    // When no valid phone can be found, the form stays as it is and the user types
                    // the number.
                    if (phone.isNullOrBlank()) return@launch
                    _state.update { current ->
                        current.copy(
                            phone = phone,
                            newUserPhone = if (intent == LoginEntryIntent.CreateNew) phone else current.newUserPhone,
                            phoneAccountsHasMore = if (intent == LoginEntryIntent.CreateNew) true else current.phoneAccountsHasMore
                        )
                    }
                }
            }
        }
        if (intent != LoginEntryIntent.CreateNew) {
            assistCreateQuotaChecked = false
        }
    }

    /**
     * Set when a CreateNew entry has already started its phone lookup; cleared by every other
     * intent.
     */
    private var assistCreateQuotaChecked = false

    /**
     * Resets the one-shot exit flag that phoneLogin raises when no more accounts can be created,
     * so the UI reacts to it only once.
     */
    fun consumeExitToSwitchAccount() {
        _state.update { it.copy(exitToSwitchAccount = false) }
    }

    /**
     * Resets the one-shot skip request raised on cancel or back, after the UI has acted on it.
     */
    fun consumeSkipLogin() {
        _state.update { it.copy(requestSkipLogin = false) }
    }

    /**
     * Takes the active account, or the first stored one when no id is active. A subtitle that is
     * the known prefix followed by 11 digits starting with 1 gives those digits; anything else,
     * such as a masked number, falls through to a profile fetch, and a failed fetch gives null.
     */
    private suspend fun resolveCurrentAccountPhone(): String? {
        val store = TelreliaApp.instance.accountStore
        val activeId = store.activeId()
        val active = if (activeId.isBlank()) store.snapshot().firstOrNull() else store.findById(activeId)
        val fromLocal = active?.subtitle
            ?.removePrefix("手机号：")
            ?.trim()
            ?.takeIf { it.matches(Regex("^1\\d{10}$")) }
        if (!fromLocal.isNullOrBlank()) return fromLocal
        return runCatching { ProfileRepository().fetchUserProfile().phone?.trim() }
            .getOrNull()
            ?.takeIf { it.matches(Regex("^1\\d{10}$")) }
    }

    fun setPhone(v: String) {
        // Keeps digits only and at most 11; for example, "+86 130 0000 0000" becomes
        // "86130000000", which then fails the ^1 check in sendSmsCode and phoneLogin.
        _state.update { it.copy(phone = v.filter { c -> c.isDigit() }.take(11)) }
    }

    fun setSmsCode(v: String) {
        // Digits only, at most six.
        _state.update { it.copy(smsCode = v.filter { c -> c.isDigit() }.take(6)) }
    }

    fun setAgree(v: Boolean) {
        _state.update { it.copy(agree = v) }
    }

    fun setNewUserPhone(v: String) {
        _state.update { it.copy(newUserPhone = v.filter { c -> c.isDigit() }.take(11)) }
    }

    fun setNewUsername(v: String) {
        // Passes 10 as the limit to sanitizeUsername; confirmCreateNewUser validates again with
        // isValidUsername.
        _state.update { it.copy(newUsername = sanitizeUsername(v, 10)) }
    }

    fun dismissAgreeDialog() {
        _state.update { it.copy(showAgreeDialog = false) }
    }

    /**
     * Works out the previous screen from the current step, the entry intent and whether a
     * one-click token is pending.
     */
    fun backFromSubStep() {
        val step = _state.value.step
        val hasOneClickToken = !pendingOneClickAccessToken.isNullOrBlank()
        // Backing out of a one-click account choice drops the token and asks the UI to leave
        // login, because that token cannot be reused for the form.
        if (step == LoginStep.SelectAccount && hasOneClickToken) {
            pendingOneClickAccessToken = null
            oneClickSdkTokenAccepted = false
            _state.update {
                it.copy(
                    step = LoginStep.Form,
                    loading = false,
                    phoneAccounts = emptyList(),
                    phoneAccountsHasMore = false,
                    selectingUserId = null,
                    preferSmsLogin = true,
                    requestSkipLogin = true
                )
            }
            return
        }
        // On a plain entry, backing out of selection counts as success if a session token already
        // exists, and otherwise asks to skip login.
        if (step == LoginStep.SelectAccount && _state.value.entryIntent == LoginEntryIntent.Default) {
            viewModelScope.launch {
                val hasSession = TelreliaApp.instance.tokenStore.currentTokens().accessToken.isNotBlank()
                _state.update {
                    it.copy(
                        step = LoginStep.Form,
                        loading = false,
                        success = hasSession,
                        phoneAccounts = emptyList(),
                        phoneAccountsHasMore = false,
                        requestSkipLogin = !hasSession
                    )
                }
            }
            return
        }
        _state.update { current ->
            when (step) {
                LoginStep.SelectAccount -> {
                    current.copy(
                        step = LoginStep.Form,
                        loading = false,
                        phoneAccounts = emptyList(),
                        phoneAccountsHasMore = false
                    )
                }

                LoginStep.AddUserPhone -> {
                    // CreateNew goes from the form straight to the new-user steps, so back returns
                    // to Form and clears both inputs.
                    if (current.entryIntent == LoginEntryIntent.CreateNew) {
                        current.copy(step = LoginStep.Form, newUserPhone = "", newUsername = "")
                    } else {
                        current.copy(step = LoginStep.SelectAccount, newUserPhone = "", newUsername = "")
                    }
                }

                LoginStep.AddUserName -> {
                    if (current.entryIntent == LoginEntryIntent.CreateNew) {
                        current.copy(step = LoginStep.Form, newUserPhone = "", newUsername = "")
                    } else {
                        // In the add-existing path, back from the name step keeps the entered
                        // phone and clears only the name.
                        current.copy(step = LoginStep.AddUserPhone, newUsername = "")
                    }
                }

                // On the form itself this does nothing, and the screen decides what back means
                // there.
                LoginStep.Form -> current
            }
        }
    }

    fun confirmAgreeAndLogin() {
        // Accepting the dialog also sets agree, so the replayed action passes its own agreement
        // check.
        _state.update { it.copy(showAgreeDialog = false, agree = true) }
        // 用户在登录页勾选同意的同时，即认可隐私政策，可初始化 JPushSDK。
        JPushHelper.markPrivacyAcceptedAndInit(getApplication())
        // Replays the stored action with skipAgreeCheck true. The stored Activity may already be
        // gone, in which case the one-click and QQ paths show their cannot-open toasts.
        when (pendingAction) {
            PendingLoginAction.OneClick -> {
                startOneClickLogin(pendingOneClickActivity?.get(), skipAgreeCheck = true)
            }
            PendingLoginAction.Form -> login()
            PendingLoginAction.SendSms -> sendSmsCode()
            PendingLoginAction.WeChat -> startWeChatLogin(skipAgreeCheck = true)
            PendingLoginAction.QQ -> startQQLogin(pendingQQActivity?.get(), skipAgreeCheck = true)
        }
    }

    fun sendSmsCode() {
        val s = _state.value
        // Blocks a resend while the countdown runs or a request is in flight.
        if (s.smsCountdown > 0 || s.sendingCode) return
        if (!s.phone.matches(Regex("^1\\d{10}$"))) {
            toastError("请输入正确的手机号")
            return
        }
        if (!s.agree) {
            pendingAction = PendingLoginAction.SendSms
            _state.update { it.copy(showAgreeDialog = true) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(sendingCode = true) }
            // Uses the phone from the snapshot taken when the call began, not any value typed
            // during the request.
            runCatching { repo.sendSmsCode(s.phone, "login") }
                .onSuccess {
                    // The nonce only ever grows, so the UI sees a new value and moves focus to the
                    // code field even on a second send.
                    _state.update { st -> st.copy(sendingCode = false, focusSmsCodeNonce = st.focusSmsCodeNonce + 1) }
                    // The countdown starts only after a successful send, so a failed send can be
                    // retried at once.
                    startCountdown()
                }
                .onFailure { e ->
                    _state.update { it.copy(sendingCode = false) }
                    toastError(e, "验证码发送失败")
                }
        }
    }

    fun login() {
        val s = _state.value
        if (!s.agree) {
            pendingAction = PendingLoginAction.Form
            _state.update { it.copy(showAgreeDialog = true) }
            return
        }
        // Agreement is checked here; phoneLogin itself checks only the phone format and a
        // non-blank code.
        phoneLogin(s)
    }

    fun requestOneClickLogin(activity: Activity?) {
        startOneClickLogin(activity, skipAgreeCheck = false)
    }

    /**
     * Auto-presents the one-click page at most once until authPageAutoPresented is reset, and
     * never while SMS is forced or preferred, a skip is pending or a request is loading.
     */
    fun presentOneClickAuthPage(activity: Activity?) {
        val s = _state.value
        if (
            s.forceSmsLogin ||
            !s.oneClickAvailable ||
            s.preferSmsLogin ||
            s.requestSkipLogin ||
            authPageAutoPresented ||
            s.loading
        ) {
            return
        }
        authPageAutoPresented = true
        startOneClickLogin(activity, skipAgreeCheck = true)
    }

    fun openSmsLogin() {
        // Ignored once the SDK has handed over a token, once login has succeeded, or while
        // accounts are listed, so a late tap cannot undo a login already under way.
        if (oneClickSdkTokenAccepted || _state.value.success || _state.value.step == LoginStep.SelectAccount) return
        userChoseSmsLogin = true
        authPageAutoPresented = false
        AliyunNumberAuthHelper.quitLoginPage()
        _state.update { it.copy(preferSmsLogin = true, loading = false) }
    }

    fun backToOneClickLogin() {
        // Only possible when the probe found one-click available and the entry did not force SMS.
        if (_state.value.forceSmsLogin || !_state.value.oneClickAvailable) return
        userChoseSmsLogin = false
        authPageAutoPresented = false
        _state.update { it.copy(preferSmsLogin = false, loading = false) }
    }

    private fun startOneClickLogin(activity: Activity?, skipAgreeCheck: Boolean) {
        val s = _state.value
        // The Activity is stored weakly so the replay after the dialog can reopen the page.
        if (!skipAgreeCheck && !s.agree) {
            pendingAction = PendingLoginAction.OneClick
            pendingOneClickActivity = activity?.let { WeakReference(it) }
            _state.update { it.copy(showAgreeDialog = true) }
            return
        }
        if (activity == null) {
            // Resetting the auto flag on these early exits lets a later presentOneClickAuthPage
            // try again.
            authPageAutoPresented = false
            toastError("无法打开一键登录")
            return
        }
        if (!AliyunNumberAuthHelper.isConfigured()) {
            authPageAutoPresented = false
            toastError("一键登录未配置，请使用短信登录")
            return
        }
        // A replay after the dialog passes skipAgreeCheck true and so skips this loading guard.
        if (s.loading && !skipAgreeCheck) return
        // Cleared before each SDK request; the callbacks below use this flag to tell whether this
        // attempt already produced a token.
        oneClickSdkTokenAccepted = false
        _state.update { it.copy(loading = true) }
        AliyunNumberAuthHelper.getLoginToken(
            activity = activity,
            protocols = s.protocols,
            onToken = { token ->
                oneClickSdkTokenAccepted = true
                viewModelScope.launch {
                    // Gives up when another path has already cleared the flag or reached success,
                    // and only ends loading.
                    if (!oneClickSdkTokenAccepted || _state.value.success) {
                        _state.update { it.copy(loading = false) }
                        return@launch
                    }
                    // The target id comes from the snapshot taken when the flow started; 0 or less
                    // is sent as null.
                    runCatching { repo.phoneOneClickLogin(token, s.targetUserId.takeIf { it > 0 }) }
                        .onSuccess {
                            pendingOneClickAccessToken = null
                            oneClickSdkTokenAccepted = false
                            BehaviorTracker.track(
                                "login_result",
                                mapOf("provider" to "one_click", "success" to true)
                            )
                            _state.update { it.copy(success = true, loading = false) }
                        }
                        .onFailure { e ->
                            BehaviorTracker.track(
                                "login_result",
                                mapOf(
                                    "provider" to "one_click",
                                    "success" to false,
                                    "error" to mapHttpFailureMessage(e, "登录失败")
                                )
                            )
                            // 选择账号后需凭同一令牌完成登录
                            pendingOneClickAccessToken = token
                            // Keeps the token set when the error asks for account selection,
                            // because selectPhoneAccount needs it; otherwise the token is cleared
                            // again.
                            if (tryShowNeedSelectAccount(e)) return@launch
                            pendingOneClickAccessToken = null
                            oneClickSdkTokenAccepted = false
                            _state.update { it.copy(loading = false) }
                            toastError(e, "登录失败")
                        }
                }
            },
            onUserSwitchPhone = {
                if (!oneClickSdkTokenAccepted && !_state.value.success) {
                    // Switching phone inside the auth page behaves like tapping SMS login, but
                    // only before a token was accepted.
                    openSmsLogin()
                }
            },
            onUserCancelled = {
                if (!oneClickSdkTokenAccepted && !_state.value.success) {
                    // Cancelling the auth page asks the UI to skip login rather than fall back to
                    // the form.
                    _state.update { it.copy(loading = false, requestSkipLogin = true) }
                }
            },
            onFailure = { msg, allowSmsFallback ->
                if (oneClickSdkTokenAccepted || _state.value.success) {
                    // Failures reported after a token was accepted are ignored.
                    return@getLoginToken
                }
                if (allowSmsFallback) {
                    // A failure that allows SMS fallback turns one-click off for the rest of this
                    // ViewModel and shows no toast; other failures keep availability and show the
                    // message.
                    userChoseSmsLogin = true
                }
                authPageAutoPresented = false
                _state.update {
                    it.copy(
                        loading = false,
                        oneClickAvailable = if (allowSmsFallback) false else it.oneClickAvailable,
                        preferSmsLogin = true
                    )
                }
                if (!allowSmsFallback) {
                    toastError(msg)
                }
            }
        )
    }

    fun requestWeChatLogin() {
        startWeChatLogin(skipAgreeCheck = false)
    }

    fun requestQQLogin(activity: Activity?) {
        startQQLogin(activity, skipAgreeCheck = false)
    }

    /**
     * Switching to a locally stored session comes first. Otherwise the login uses the SMS code if
     * one was entered, or else the pending one-click token.
     */
    fun selectPhoneAccount(userId: Int) {
        val s = _state.value
        // A second tap while one selection is loading is ignored.
        if (s.loading) return
        // May be null when the id is not in the list; smsLogin then gets a null username.
        val selected = s.phoneAccounts.firstOrNull { it.user_id == userId }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, selectingUserId = userId) }
            if (repo.tryActivateLocalUser(userId) == AuthRepository.SwitchAccountResult.Success) {
                pendingOneClickAccessToken = null
                oneClickSdkTokenAccepted = false
                BehaviorTracker.track(
                    "login_result",
                    mapOf("provider" to "local_session", "success" to true, "via" to "account_select")
                )
                _state.update { it.copy(success = true, loading = false, selectingUserId = null) }
                return@launch
            }

            val pendingToken = pendingOneClickAccessToken?.trim().orEmpty()
            // When both a code and a pending token exist, the SMS code wins.
            val useSmsAfterSelect = s.smsCode.isNotBlank()
            if (!useSmsAfterSelect && pendingToken.isBlank()) {
                _state.update { it.copy(loading = false, selectingUserId = null) }
                toastError("请先完成手机号验证码验证")
                // Without a code or a token, this returns to the form with the chosen id as
                // target, so the next SMS login is aimed at that account.
                _state.update {
                    it.copy(
                        step = LoginStep.Form,
                        entryIntent = LoginEntryIntent.Default,
                        targetUserId = if (userId > 0) userId else it.targetUserId
                    )
                }
                return@launch
            }
            runCatching {
                if (useSmsAfterSelect) {
                    repo.smsLogin(s.phone, s.smsCode, userId, selected?.username)
                } else {
                    repo.phoneOneClickLogin(pendingToken, userId)
                }
            }
                .onSuccess {
                    pendingOneClickAccessToken = null
                    oneClickSdkTokenAccepted = false
                    BehaviorTracker.track(
                        "login_result",
                        mapOf(
                            "provider" to if (useSmsAfterSelect) "sms" else "one_click",
                            "success" to true,
                            "via" to "account_select"
                        )
                    )
                    _state.update { it.copy(success = true, loading = false, selectingUserId = null) }
                }
                .onFailure { e ->
                    BehaviorTracker.track(
                        "login_result",
                        mapOf(
                            "provider" to if (useSmsAfterSelect) "sms" else "one_click",
                            "success" to false,
                            "via" to "account_select",
                            "error" to (e.message ?: "")
                        )
                    )
                    _state.update { it.copy(loading = false, selectingUserId = null) }
                    toastError(e, "登录失败")
                }
        }
    }

    fun openAddNewUser() {
        // Pre-fills the number already verified, because confirmAddUserPhone accepts no other.
        val s = _state.value
        _state.update {
            it.copy(
                step = LoginStep.AddUserPhone,
                newUserPhone = s.phone,
                newUsername = ""
            )
        }
    }

    fun confirmAddUserPhone() {
        val s = _state.value
        val phone = s.newUserPhone.trim()
        if (!phone.matches(Regex("^1\\d{10}$"))) {
            toastError("请输入正确的手机号")
            return
        }
        // For example, verified phone 13000000000 with a different 11-digit entry is rejected, and
        // the toast shows "130******00".
        if (phone != s.phone.trim()) {
            toastError("请使用当前验证的手机号 ${maskPhone(s.phone)}")
            return
        }
        _state.update {
            it.copy(
                step = LoginStep.AddUserName
            )
        }
    }

    /**
     * Creates the account with the verified phone and code from the form, not with newUserPhone,
     * which confirmAddUserPhone only checked for equality.
     */
    fun confirmCreateNewUser() {
        val s = _state.value
        val username = s.newUsername.trim()
        if (username.isBlank()) {
            toastError("请输入用户名")
            return
        }
        if (!isValidUsername(username)) {
            toastError("用户名仅支持中文、英文、数字和下划线")
            return
        }
        // Validation runs before the loading guard, so input errors still show while a request is
        // pending.
        if (s.loading) return
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            runCatching { repo.createPhoneAccount(s.phone, s.smsCode, username) }
                .onSuccess {
                    _state.update { it.copy(success = true, loading = false) }
                }
                .onFailure { e ->
                    _state.update { it.copy(loading = false) }
                    toastError(e, "创建账号失败")
                }
        }
    }

    private fun startWeChatLogin(skipAgreeCheck: Boolean, ignoreLoading: Boolean = false) {
        val s = _state.value
        if (!skipAgreeCheck && !s.agree) {
            pendingAction = PendingLoginAction.WeChat
            _state.update { it.copy(showAgreeDialog = true) }
            return
        }
        // ignoreLoading defaults to false, so a pending request blocks a new authorization.
        if (s.loading && !ignoreLoading) return
        if (!WeChatAuthHelper.isConfigured()) {
            toastError("微信登录未配置，请联系管理员")
            return
        }
        // A non-null return is an error message, and loading is not turned on.
        val err = WeChatAuthHelper.sendLoginAuth(getApplication())
        if (err != null) {
            toastError(err)
            return
        }
        // Loading stays true until WeChatAuthHelper.authResults emits a result to the collector
        // started in init.
        _state.update { it.copy(agree = true, loading = true) }
    }

    private fun startQQLogin(activity: Activity?, skipAgreeCheck: Boolean, ignoreLoading: Boolean = false) {
        val s = _state.value
        if (!skipAgreeCheck && !s.agree) {
            pendingAction = PendingLoginAction.QQ
            pendingQQActivity = activity?.let { WeakReference(it) }
            _state.update { it.copy(showAgreeDialog = true) }
            return
        }
        if (s.loading && !ignoreLoading) return
        if (!QQAuthHelper.isConfigured()) {
            toastError("QQ登录未配置，请联系管理员")
            return
        }
        // Falls back to the Activity stored when the dialog was shown, for the replay from
        // confirmAgreeAndLogin.
        val a = activity ?: pendingQQActivity?.get()
        if (a == null) {
            toastError("无法打开QQ登录")
            return
        }
        val err = QQAuthHelper.sendLoginAuth(a)
        if (err != null) {
            toastError(err)
            return
        }
        _state.update { it.copy(agree = true, loading = true) }
    }

    /**
     * Set once the user or an entry intent chose SMS; it stops probe results and one-click
     * auto-presentation from bringing one-click back.
     */
    private var userChoseSmsLogin = false
    /**
     * Marks that the one-click page was already presented or should not be, so
     * presentOneClickAuthPage returns early.
     */
    private var authPageAutoPresented = false
    /**
     * Volatile because SDK callbacks write it and coroutines on the main dispatcher read it.
     */
    @Volatile
    private var oneClickSdkTokenAccepted = false
    /**
     * The one-click token kept from a need-select-account failure, until a selection, a success or
     * a back action clears it.
     */
    private var pendingOneClickAccessToken: String? = null

    /**
     * Returns true only when a handover was waiting; consume() presumably hands it over once, so a
     * second call finds nothing.
     */
    private fun consumePendingOneClickAccountSelect(): Boolean {
        val pending = PendingOneClickAccountSelect.consume() ?: return false
        pendingOneClickAccessToken = pending.accessToken
        userChoseSmsLogin = true
        // 避免本页再自动拉起一键登录授权页。
        authPageAutoPresented = true
        oneClickSdkTokenAccepted = false
        _state.update {
            it.copy(
                step = LoginStep.SelectAccount,
                entryIntent = LoginEntryIntent.Default,
                agree = true,
                loading = false,
                phoneAccounts = pending.accounts,
                phoneAccountsHasMore = false,
                selectingUserId = null,
                oneClickEnvChecked = true,
                preferSmsLogin = true,
                forceSmsLogin = false
            )
        }
        return true
    }

    /**
     * Each entry intent leads to a different request: a direct SMS login, listing existing
     * accounts, or checking whether a new account may be created.
     */
    private fun phoneLogin(s: LoginUiState) {
        if (!s.phone.matches(Regex("^1\\d{10}$"))) {
            toastError("请输入正确的手机号")
            return
        }
        if (s.smsCode.isBlank()) {
            toastError("请输入短信验证码")
            return
        }
        when (s.entryIntent) {
            LoginEntryIntent.SmsOnly, LoginEntryIntent.Default, LoginEntryIntent.CreateWithNewPhone -> {
                viewModelScope.launch {
                    _state.update { it.copy(loading = true) }
                    // A non-positive target id is sent as null, and a blank display name as null.
                    val targetId = s.targetUserId.takeIf { it > 0 }
                    runCatching { repo.smsLogin(s.phone, s.smsCode, targetId, s.targetDisplayName.ifBlank { null }) }
                        .onSuccess {
                            pendingOneClickAccessToken = null
                            BehaviorTracker.track(
                                "login_result",
                                mapOf("provider" to "sms", "success" to true)
                            )
                            _state.update { it.copy(success = true, loading = false) }
                        }
                        .onFailure { e ->
                            if (targetId == null && tryShowNeedSelectAccount(e)) return@onFailure
                            BehaviorTracker.track(
                                "login_result",
                                mapOf(
                                    "provider" to "sms",
                                    "success" to false,
                                    "error" to (e.message ?: "")
                                )
                            )
                            _state.update { it.copy(loading = false) }
                            toastError(e, "登录失败，请检查验证码")
                        }
                }
            }
            LoginEntryIntent.AddExisting -> {
                viewModelScope.launch {
                    _state.update { it.copy(loading = true) }
                    runCatching { repo.phoneAccounts(s.phone, s.smsCode) }
                        .onSuccess { result ->
                            val accounts = result.items
                                .filter { it.user_id > 0 }
                            if (accounts.isEmpty()) {
                                _state.update { it.copy(loading = false) }
                                toastError("该手机号下暂无关联账号")
                            } else {
                                _state.update {
                                    it.copy(
                                        step = LoginStep.SelectAccount,
                                        phoneAccounts = accounts,
                                        phoneAccountsHasMore = false,
                                        loading = false
                                    )
                                }
                            }
                        }
                        .onFailure { e -> _state.update { it.copy(loading = false) }; toastError(e, "获取关联账号失败，请检查验证码") }
                }
            }
            LoginEntryIntent.CreateNew -> {
                viewModelScope.launch {
                    _state.update { it.copy(loading = true) }
                    runCatching { repo.phoneAccounts(s.phone, s.smsCode) }
                        .onSuccess { result ->
                            val accounts = result.items
                                .filter { it.user_id > 0 }
                            // Only has_more equal to 1 moves on to the name step; any other value
                            // shows the toast and raises exitToSwitchAccount.
                            if (result.has_more != 1) {
                                toastError("已经不能再创建新账号")
                                _state.update {
                                    it.copy(
                                        loading = false,
                                        phoneAccounts = accounts,
                                        phoneAccountsHasMore = false,
                                        exitToSwitchAccount = true
                                    )
                                }
                            } else {
                                _state.update {
                                    it.copy(
                                        step = LoginStep.AddUserName,
                                        phoneAccountsHasMore = true,
                                        phoneAccounts = accounts,
                                        newUserPhone = s.phone,
                                        newUsername = "",
                                        loading = false
                                    )
                                }
                            }
                        }
                        .onFailure { e -> _state.update { it.copy(loading = false) }; toastError(e, "验证码校验失败，请重试") }
                }
            }
        }
    }

    /**
     * Returns true when the error was handled, either by treating a live local session as success
     * or by showing the account list; false lets the caller show the error.
     */
    private suspend fun tryShowNeedSelectAccount(e: Throwable): Boolean {
        val api = e as? ApiException ?: return false
        if (api.errorCode != "need_select_account") return false
        // An error whose filtered list is empty falls back to the normal error toast.
        val accounts = api.phoneAccounts?.items.orEmpty().filter { it.user_id > 0 }
        if (accounts.isEmpty()) return false
        // 默认入口下，若候选账号中已有本地有效会话，直接视为登录成功。
        val entryIntent = _state.value.entryIntent
        val allowAutoLiveSession = entryIntent == LoginEntryIntent.Default ||
            entryIntent == LoginEntryIntent.SmsOnly
        if (allowAutoLiveSession) {
            // The first candidate with a live session wins, and the list is then not shown at all.
            val liveUser = accounts.firstOrNull { item -> repo.isLiveSessionUser(item.user_id) }
            if (liveUser != null) {
                _state.update { it.copy(loading = false, success = true) }
                return true
            }
        }
        userChoseSmsLogin = true
        // Set so the one-click page is not presented again over the account list.
        authPageAutoPresented = true
        _state.update {
            it.copy(
                step = LoginStep.SelectAccount,
                phoneAccounts = accounts,
                phoneAccountsHasMore = false,
                selectingUserId = null,
                preferSmsLogin = true,
                loading = false
            )
        }
        return true
    }

    internal fun toastError(e: Throwable, fallback: String) {
        // The HTTP-mapped message passes through friendlyLoginError; when that removes it, the
        // call-site fallback is shown instead.
        val msg = friendlyLoginError(mapHttpFailureMessage(e, fallback)) ?: fallback
        showToast(msg)
    }

    internal fun toastError(msg: String) {
        showToast(msg)
    }

    /**
     * Shows "操作失败" when the message is null, blank or filtered out.
     */
    internal fun toastError(msg: String?, fallback: String = "操作失败") {
        val friendly = friendlyLoginError(msg) ?: fallback
        showToast(friendly)
    }

    private fun showToast(msg: String) {
        AppToast.show(msg)
    }

    /** 隐藏后端字段结构等内部错误，避免把技术细节弹给用户。 */
    private fun friendlyLoginError(msg: String?): String? {
        // Blank or null text gives null, so the callers use their fallback.
        val text = msg?.trim().orEmpty()
        if (text.isBlank()) return null
        if (
            text.contains("serial name", ignoreCase = true) ||
            text.contains("missing at path", ignoreCase = true)
        ) {
            return null
        }
        // Raw HTTP status strings are also dropped, so the fallback is shown in their place.
        if (isRawHttpStatusMessage(text)) return null
        return text
    }

    private fun startCountdown() {
        // Cancelling first means a resend restarts from the full count instead of running two
        // timers.
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // With 60 the UI shows 60, 59 … 1, a second apart, then 0, which lets sendSmsCode send
            // again.
            var sec = SMS_COUNTDOWN_SECONDS
            while (sec > 0) {
                _state.update { it.copy(smsCountdown = sec) }
                delay(1000)
                sec--
            }
            _state.update { it.copy(smsCountdown = 0) }
        }
    }

    companion object {
        const val SMS_COUNTDOWN_SECONDS = 60

        /**
         * Keeps the first three and last two characters around a fixed six stars; 11 digits give
         * 11 characters, and a 7-character input also becomes 11. Input shorter than 7 after
         * trimming is returned unchanged.
         */
        fun maskPhone(phone: String): String {
            val p = phone.trim()
            if (p.length < 7) return p
            return p.take(3) + "******" + p.takeLast(2)
        }
    }

    override fun onCleared() {
        // viewModelScope is cancelled as well; cancelling the job here just stops the countdown
        // explicitly first.
        countdownJob?.cancel()
        super.onCleared()
    }
}
