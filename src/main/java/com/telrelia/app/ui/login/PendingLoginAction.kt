package com.telrelia.app.ui.login

/**
 * Pending login action types.
 */
enum class PendingLoginAction { Form, SendSms, OneClick, WeChat, QQ }
