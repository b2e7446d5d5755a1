/*
 * Declaration order sets the ordinals, so All is zero, Supply one and Purchase two.
 */
package com.telrelia.app.ui.company

enum class UserInfoTab {
    All,
    Supply,
    Purchase
}
