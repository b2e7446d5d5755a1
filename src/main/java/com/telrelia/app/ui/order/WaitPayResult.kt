package com.telrelia.app.ui.order

import com.telrelia.app.util.WeChatAuthHelper
import kotlinx.coroutines.flow.first

/** 等待 [WeChatAuthHelper.payResults] 发出的第一个支付回调。 */
internal suspend fun waitPayResult(): WeChatAuthHelper.PayResult = WeChatAuthHelper.payResults.first()
