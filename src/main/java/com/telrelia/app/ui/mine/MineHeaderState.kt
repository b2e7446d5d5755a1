/*
 * Header snapshot: a nullable user and a loading flag, idle by default.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.IndexHeaderUser

data class MineHeaderState(
    val user: IndexHeaderUser? = null,
    val loading: Boolean = false,
)
