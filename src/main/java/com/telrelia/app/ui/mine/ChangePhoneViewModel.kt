/*
 * Drives a two-step phone-number change flow, first proving ownership of the bound phone with an
 * SMS code and then binding a new number with a second code. When directBind is set, it skips
 * straight to binding. UI state lives in one StateFlow that every action updates through copy, and
 * actions read a snapshot of it before launching their coroutine. Both send actions share a single
 * countdown job, so a running countdown blocks either send until it ends or a step change cancels
 * it.
 */
package com.telrelia.app.ui.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.AuthRepository
import com.telrelia.app.data.repository.ProfileRepository
import com.telrelia.app.ui.components.AppToast
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChangePhoneViewModel(
    private val authRepo: AuthRepository = AuthRepository(),
    private val profileRepo: ProfileRepository = ProfileRepository(),
    private val directBind: Boolean = false,
) : ViewModel() {

    /**
     * Starts with the default state. Until the profile fetch below finishes, loading keeps
     * whatever the default value is.
     */
    private val _state = MutableStateFlow(ChangePhoneUiState())
    val state: StateFlow<ChangePhoneUiState> = _state.asStateFlow()
    /**
     * Holds the only countdown coroutine. It is replaced on each send and cancelled on step
     * changes and clearing.
     */
    private var countdownJob: Job? = null

    init {
        if (directBind) {
            // In direct-bind mode, boundPhone stays empty, so the same-number checks in the bind
            // step never match and backFromNewPhone never returns to VerifyOld.
            _state.update { it.copy(loading = false, step = ChangePhoneStep.BindNew, boundPhone = "") }
        } else {
            // 从服务端拉取当前绑定的手机号
            viewModelScope.launch {
                runCatching { profileRepo.fetchUserProfile() }
                    .onSuccess { profile ->
                        val bound = profile.phone?.trim().orEmpty()
                        _state.update { it.copy(loading = false, boundPhone = bound) }
                        if (bound.isBlank()) AppToast.show("当前账号未绑定手机号")
                    }
                    .onFailure {
                        _state.update { it.copy(loading = false) }
                        AppToast.show("加载手机号失败")
                    }
            }
        }
    }

    /**
     * The setters keep only digits and then truncate. For example, "12a3456789012" becomes
     * "123456789012" and then "12345678901" for a phone number.
     */
    fun setOldCode(v: String) = _state.update { it.copy(oldCode = v.filter { c -> c.isDigit() }.take(6)) }
    fun setNewPhone(v: String) = _state.update { it.copy(newPhone = v.filter { c -> c.isDigit() }.take(11)) }
    fun setNewCode(v: String) = _state.update { it.copy(newCode = v.filter { c -> c.isDigit() }.take(6)) }

    /**
     * @return true 表示已自行处理（返回了步骤一），调用方无需再走原返回逻辑
     */
    fun backFromNewPhone(): Boolean {
        val s = _state.value
        // Returns true only when a bound number exists outside direct-bind mode. It then clears
        // the new-number inputs and the countdown so the old-phone step can send again at once.
        if (s.step != ChangePhoneStep.BindNew) return false
        if (!directBind && s.boundPhone.isNotBlank()) {
            _state.update {
                it.copy(step = ChangePhoneStep.VerifyOld, newPhone = "", newCode = "", countdown = 0)
            }
            countdownJob?.cancel()
            return true
        }
        return false
    }

    fun sendOldPhoneCode() {
        val s = _state.value
        // The countdown check also blocks a send while a countdown started by the other step is
        // still running.
        if (s.countdown > 0 || s.sending) return
        val phone = s.boundPhone
        // Accepts exactly 11 digits that start with 1, such as 13800000000.
        if (!Regex("^1\\d{10}$").matches(phone)) {
            AppToast.show("当前账号未绑定有效手机号")
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(sending = true) }
            runCatching { authRepo.sendSmsCode(phone, "unbind_phone") }
                .onSuccess {
                    _state.update { ui -> ui.copy(sending = false) }
                    startCountdown()
                    AppToast.show("验证码已发送")
                }
                .onFailure { e ->
                    _state.update { ui -> ui.copy(sending = false) }
                    AppToast.show(mapHttpFailureMessage(e, "验证码发送失败"))
                }
        }
    }

    fun verifyOldPhone() {
        val s = _state.value
        if (s.submitting) return
        // Codes of length 4 to 6 pass, because the setter caps them at 6.
        if (s.oldCode.length < 4) { AppToast.show("请输入验证码"); return }
        viewModelScope.launch {
            _state.update { it.copy(submitting = true) }
            runCatching {
                // 校验原手机验证码是否正确
                authRepo.verifyOldPhone(s.oldCode)
            }.onSuccess {
                // Stops the old-phone countdown, and the update below zeroes countdown, so the
                // new-phone send is not blocked.
                countdownJob?.cancel()
                _state.update {
                    it.copy(
                        step = ChangePhoneStep.BindNew,
                        newPhone = "",
                        newCode = "",
                        submitting = false,
                        countdown = 0,
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(submitting = false) }
                AppToast.show(mapHttpFailureMessage(e, "原手机验证失败"))
            }
        }
    }

    fun sendNewPhoneCode() {
        val s = _state.value
        if (s.countdown > 0 || s.sending) return
        val phone = s.newPhone
        if (!Regex("^1\\d{10}$").matches(phone)) { AppToast.show("请输入正确的新手机号"); return }
        if (phone == s.boundPhone) { AppToast.show("新手机号不能与原手机号相同"); return }
        viewModelScope.launch {
            _state.update { it.copy(sending = true) }
            // Shares the sending flag with sendOldPhoneCode, so only one code request can be in
            // flight at a time.
            runCatching { authRepo.sendSmsCode(phone, "bind_phone") }
                .onSuccess {
                    _state.update { ui -> ui.copy(sending = false) }
                    startCountdown()
                    AppToast.show("验证码已发送")
                }
                .onFailure { e ->
                    _state.update { ui -> ui.copy(sending = false) }
                    AppToast.show(mapHttpFailureMessage(e, "验证码发送失败"))
                }
        }
    }

    fun bindNewPhone(onSuccess: () -> Unit) {
        val s = _state.value
        if (s.submitting) return
        if (!Regex("^1\\d{10}$").matches(s.newPhone)) { AppToast.show("请输入正确的新手机号"); return }
        // Repeats the checks from sendNewPhoneCode because newPhone can be edited after the code
        // was sent.
        if (s.newPhone == s.boundPhone) { AppToast.show("新手机号不能与原手机号相同"); return }
        if (s.newCode.length < 4) { AppToast.show("请输入验证码"); return }
        viewModelScope.launch {
            _state.update { it.copy(submitting = true) }
            runCatching { authRepo.changePhone(s.newPhone, s.newCode) }
                .onSuccess {
                    _state.update { it.copy(submitting = false) }
                    AppToast.show("手机号更换成功")
                    // The callback runs only after submitting is reset and the toast is shown. The
                    // step is left unchanged.
                    onSuccess()
                }
                .onFailure { e ->
                    _state.update { it.copy(submitting = false) }
                    AppToast.show(mapHttpFailureMessage(e, "更换手机号失败"))
                }
        }
    }

    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // Publishes 60, 59, … 1, one per second, then 0 after about 60 seconds. Cancelling it
            // midway leaves the last value unless the caller zeroes it.
            for (i in 60 downTo 1) {
                _state.update { it.copy(countdown = i) }
                delay(1000)
            }
            _state.update { it.copy(countdown = 0) }
        }
    }

    override fun onCleared() {
        countdownJob?.cancel()
        super.onCleared()
    }
}
