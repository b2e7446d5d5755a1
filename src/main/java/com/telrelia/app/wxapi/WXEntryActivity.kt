/*
 * The activity WeChat starts to hand back a result (<package>.wxapi.WXEntryActivity). It shows no
 * UI: the intent goes through the OpenSDK's handleIntent, each response is passed to
 * WeChatAuthHelper (which keeps only the types it handles and emits them to its collectors), and
 * the activity finishes. An intent the SDK does not accept also just finishes it.
 */
package com.telrelia.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.telrelia.app.util.WeChatAuthHelper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/** 微信回调入口：把授权/支付结果交给 [WeChatAuthHelper]。 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        val api = WeChatAuthHelper.ensureApi(this)
        val handled = intent != null && api != null && runCatching { api.handleIntent(intent, this) }.getOrDefault(false)
        if (!handled) finish()
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        if (resp != null) {
            WeChatAuthHelper.handleAuthResp(resp)
            WeChatAuthHelper.handlePayResp(resp)
        }
        finish()
    }
}
