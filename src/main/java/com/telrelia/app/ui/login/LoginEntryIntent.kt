/*
 * Lists five ways of entering login; the shown code never branches on them.
 */
package com.telrelia.app.ui.login

enum class LoginEntryIntent {
    Default,
    SmsOnly,
    AddExisting,
    CreateNew,
    CreateWithNewPhone
}
