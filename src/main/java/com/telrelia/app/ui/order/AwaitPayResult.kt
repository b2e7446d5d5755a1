package com.telrelia.app.ui.order

import com.telrelia.app.util.WeChatAuthHelper
import kotlinx.coroutines.Deferred

/** 等待已启动的支付回调结果。 */
private suspend fun awaitPayResult(wait: Deferred<WeChatAuthHelper.PayResult>): WeChatAuthHelper.PayResult = wait.await()
