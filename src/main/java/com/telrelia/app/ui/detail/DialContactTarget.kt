/*
 * Pairs a display name with the phone number to dial.
 */
package com.telrelia.app.ui.detail

data class DialContactTarget(
    val contactName: String,
    val phone: String
)
