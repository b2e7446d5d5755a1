/*
 * Backs the profile edit screen. Init loads the profile into a baseline state and stores its
 * encoded payload, then runs the verification gate. The update functions sanitize input and cap
 * its length. save validates the form, compares the encoded payload with the baseline, and
 * then either refreshes the cached account or sends the save with an idempotency key and an
 * if-match value.
 */
package com.telrelia.app.ui.mine

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.ProfileEditBody
import com.telrelia.app.data.repository.AuthRepository
import com.telrelia.app.data.repository.ProfileRepository
import com.telrelia.app.media.MediaUploadRepository
import com.telrelia.app.util.createClientRequestId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class ProfileEditViewModel(
    private val repo: ProfileRepository = ProfileRepository(),
) : ViewModel() {
    private val _state = MutableStateFlow(ProfileEditUiState())
    val state: StateFlow<ProfileEditUiState> = _state.asStateFlow()

    /**
     * explicitNulls = false leaves null fields out of the encoded JSON, so blank fields never show
     * up in the change comparison.
     */
    private val payloadJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

    init {
        viewModelScope.launch {
            runCatching { repo.fetchProfile() }
                .onSuccess { result ->
                    val p = result.profile
                    // profileIfMatch comes from the company's updated_at and is later sent with
                    // the save. It stays empty when that value is missing.
                    val baseline = ProfileEditUiState(
                        loading = false,
                        username = p?.username ?: "",
                        realname = p?.realname ?: "",
                        avatar = p?.avatar ?: "",
                        profileIfMatch = result.company?.updated_at ?: "",
                    )
                    // Remember the loaded payload so an unchanged form can skip the save request.
                    _state.value = baseline.copy(initialPayloadJson = encodePayload(baseline))
                    // The verify gate is checked only after a successful load. A failed load just
                    // clears loading.
                    checkVerifyWarning()
                }
                .onFailure { _state.update { it.copy(loading = false) } }
        }
    }

    private fun checkVerifyWarning() {
        viewModelScope.launch {
            when (ProfileVerifyGate.gateForEdit()) {
                VerifyGate.NeedConfirm -> _state.update { it.copy(showVerifyConfirm = true) }
                VerifyGate.Blocked -> _state.update { it.copy(verifyStatusFailed = true) }
                VerifyGate.Proceed -> Unit
            }
        }
    }

    /**
     * Stays null until the first save attempt. After that it holds the key that retries reuse.
     */
    private var idempotencyKey: String? = null

    // Reuses one request id across retries until a save succeeds.
    private fun sessionIdempotencyKey(): String =
        idempotencyKey ?: createClientRequestId().also { idempotencyKey = it }

    fun dismissVerifyConfirm() = _state.update { it.copy(showVerifyConfirm = false) }
    fun consumeVerifyStatusFailed() = _state.update { it.copy(verifyStatusFailed = false) }

    /**
     * Sanitizes without a limit first so overflow can be detected. For example, 12 valid
     * characters store the first 10 and return the warning. Otherwise it returns null.
     */
    fun updateUsername(raw: String): String? {
        val sanitized = sanitizeUsername(raw, Int.MAX_VALUE)
        val tooLong = sanitized.length > 10
        val v = sanitized.take(10)
        _state.update { it.copy(username = v) }
        return if (tooLong) "昵称最多10个字" else null
    }

    fun updateRealname(raw: String): String? {
        // Keeps only CJK ideographs, ASCII letters, digits and the two dot marks, so "张 三!"
        // becomes "张三".
        val stripped = raw.replace(Regex("[^\\u4e00-\\u9fa5A-Za-z0-9·•]"), "")
        val tooLong = stripped.length > 20
        val v = stripped.take(20)
        _state.update { it.copy(realname = v) }
        return if (tooLong) "真实姓名最多20个字" else null
    }

    suspend fun uploadAvatar(context: Context, uri: Uri): Result<Unit> {
        _state.update { it.copy(uploadingAvatar = true) }
        val r = runCatching { MediaUploadRepository.uploadImageFromUri(context, uri) }
        // The avatar is replaced only on success. The uploading flag is cleared on both paths.
        if (r.isSuccess) _state.update { it.copy(avatar = r.getOrThrow()) }
        _state.update { it.copy(uploadingAvatar = false) }
        return r.map { }
    }

    /**
     * Names are trimmed and blank values become null, which drops them from the body. The avatar
     * is not trimmed.
     */
    private fun buildPayload(state: ProfileEditUiState): ProfileEditBody = ProfileEditBody(
        username = state.username.trim().takeIf { it.isNotBlank() },
        realname = state.realname.trim().takeIf { it.isNotBlank() },
        avatar = state.avatar.takeIf { it.isNotBlank() },
    )

    private fun encodePayload(state: ProfileEditUiState): String =
        payloadJson.encodeToString(ProfileEditBody.serializer(), buildPayload(state))

    /**
     * Rules are checked in order and the first failure's message is returned. Length is checked
     * before the allowed characters.
     */
    private fun validate(): String? {
        val u = _state.value
        val un = u.username.trim()
        val rn = u.realname.trim()
        if (un.length > 10) return "昵称最多10字"
        if (rn.length > 20) return "真实姓名最多20字"
        if (un.isNotEmpty() && !isValidUsername(un)) return "昵称仅支持中文、英文、数字和下划线"
        if (rn.isNotEmpty() && !isValidRealName(rn)) return "真实姓名仅支持中文、英文、数字"
        return null
    }

    /**
     * Returns true after a real save and false when nothing changed. It fails with the validation
     * message or the repository error. If loading failed, initialPayloadJson is blank, so a save
     * is always sent.
     */
    suspend fun save(): Result<Boolean> {
        validate()?.let { return Result.failure(IllegalArgumentException(it)) }
        val s = _state.value
        val payloadJson = encodePayload(s)
        // Nothing changed: only refresh the cached account profile, no save request.
        if (s.initialPayloadJson.isNotBlank() && s.initialPayloadJson == payloadJson) {
            AuthRepository().syncActiveAccountProfile(
                displayName = s.username,
                avatarUrl = s.avatar,
            )
            return Result.success(false)
        }
        _state.update { it.copy(saving = true) }
        val result = runCatching {
            // The body is built from snapshot s, and the new baseline is that snapshot's JSON.
            // Edits made during the request are treated as unsaved.
            val body = buildPayload(s)
            val key = sessionIdempotencyKey()
            repo.saveProfile(body, key, s.profileIfMatch.takeIf { it.isNotBlank() })
            // The key is cleared only after the save returns. A thrown error skips this, so the
            // next retry sends the same key.
            idempotencyKey = null
            _state.update { cur ->
                cur.copy(saving = false, initialPayloadJson = payloadJson)
            }
            true
        }
        if (result.isFailure) _state.update { it.copy(saving = false) }
        return result
    }
}
