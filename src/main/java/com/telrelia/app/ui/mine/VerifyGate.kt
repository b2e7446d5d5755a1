/*
 * Possible outcomes of the profile-edit and video-publish verification checks.
 */
package com.telrelia.app.ui.mine

enum class VerifyGate {
    Proceed,
    NeedConfirm,
    Blocked,
}
