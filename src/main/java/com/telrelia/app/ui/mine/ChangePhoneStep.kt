package com.telrelia.app.ui.mine

/**
 * Lists the two stages of changing the bound phone, declared in order.
 */
enum class ChangePhoneStep {
    VerifyOld,
    BindNew,
}
