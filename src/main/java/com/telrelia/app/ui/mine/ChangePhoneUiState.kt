package com.telrelia.app.ui.mine

/**
 * Holds the change-phone form state: current step, bound number, entered codes, new phone, request
 * flags and a countdown.
 */
data class ChangePhoneUiState(
    val loading: Boolean = true,
    val step: ChangePhoneStep = ChangePhoneStep.VerifyOld,
    val boundPhone: String = "",
    val oldCode: String = "",
    val newPhone: String = "",
    val newCode: String = "",
    val sending: Boolean = false,
    val submitting: Boolean = false,
    val countdown: Int = 0,
)
