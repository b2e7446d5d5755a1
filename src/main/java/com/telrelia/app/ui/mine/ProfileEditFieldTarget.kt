/*
 * Selects which profile text field an edit applies to.
 */
package com.telrelia.app.ui.mine

enum class ProfileEditFieldTarget {
    USERNAME,
    REALNAME
}
