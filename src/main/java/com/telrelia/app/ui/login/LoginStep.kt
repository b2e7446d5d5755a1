/*
 * Names four login stages; no order between them is enforced here.
 */
package com.telrelia.app.ui.login

enum class LoginStep {
    Form,
    SelectAccount,
    AddUserPhone,
    AddUserName
}
