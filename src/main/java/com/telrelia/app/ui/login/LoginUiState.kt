/*
 * Holds every value the login screen shows or reacts to as one immutable snapshot. Defaults
 * describe a fresh start: the form step, empty phone and code, no countdown, and nothing loading
 * or chosen.
 */
package com.telrelia.app.ui.login

import com.telrelia.app.config.MockAuth
import com.telrelia.app.data.api.PhoneAccountItem

/**
 * Each update is made with copy(). copy() keeps every field not passed, so the mockSmsHint default
 * is only worked out when the class is built from scratch. It holds text only if
 * MockAuth.enabled() was true at that moment.
 */
data class LoginUiState(
    val step: LoginStep = LoginStep.Form,
    val entryIntent: LoginEntryIntent = LoginEntryIntent.Default,
    val phone: String = "",
    val smsCode: String = "",
    val smsCountdown: Int = 0,
    val agree: Boolean = false,
    val showAgreeDialog: Boolean = false,
    val loading: Boolean = false,
    val sendingCode: Boolean = false,
    /** Changed to request focus on the SMS code field. */
    val focusSmsCodeNonce: Int = 0,
    val success: Boolean = false,
    val protocols: List<LoginProtocolItem> = emptyList(),
    val phoneAccounts: List<PhoneAccountItem> = emptyList(),
    val phoneAccountsHasMore: Boolean = false,
    val selectingUserId: Int? = null,
    val targetUserId: Int = 0,
    val targetDisplayName: String = "",
    val newUserPhone: String = "",
    val newUsername: String = "",
    val exitToSwitchAccount: Boolean = false,
    val oneClickAvailable: Boolean = false,
    val oneClickEnvChecked: Boolean = false,
    val oneClickMaskPhone: String? = null,
    val oneClickCarrierLabel: String? = null,
    val preferSmsLogin: Boolean = false,
    val forceSmsLogin: Boolean = false,
    val requestSkipLogin: Boolean = false,
    val mockSmsHint: String? = if (MockAuth.enabled()) "联调验证码：123456" else null,
)
