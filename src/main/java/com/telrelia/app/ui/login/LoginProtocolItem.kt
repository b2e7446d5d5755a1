package com.telrelia.app.ui.login

/** 协议勾选项 id|title */

data class LoginProtocolItem(
    val id: Int,
    val title: String
)
