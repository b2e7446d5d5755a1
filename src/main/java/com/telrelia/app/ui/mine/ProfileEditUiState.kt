/*
 * Immutable state for the profile edit screen, holding loading and busy flags, the editable
 * fields, and values taken from the loaded profile.
 */
package com.telrelia.app.ui.mine

data class ProfileEditUiState(
    val loading: Boolean = true,
    val saving: Boolean = false,
    val uploadingAvatar: Boolean = false,
    val showVerifyConfirm: Boolean = false,
    val verifyStatusFailed: Boolean = false,
    val username: String = "",
    val realname: String = "",
    val avatar: String = "",
    val profileIfMatch: String = "",
    val initialPayloadJson: String = "",
)
