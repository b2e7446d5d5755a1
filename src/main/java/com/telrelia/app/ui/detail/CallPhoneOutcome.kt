/*
 * Closed set of call-phone results; only Ready carries a phone string, so an exhaustive when must
 * handle all four cases.
 */
package com.telrelia.app.ui.detail

sealed interface CallPhoneOutcome {
    data object InvalidUser : CallPhoneOutcome

    data object NoPhone : CallPhoneOutcome

    data class Ready(val phone: String) : CallPhoneOutcome

    data object Failed : CallPhoneOutcome
}
