/*
 * Header snapshot: a nullable user and a resolving flag, idle by default.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.IndexHeaderUser

data class MineHeaderState(
    val user: IndexHeaderUser? = null,
    val resolving: Boolean = false,
)
