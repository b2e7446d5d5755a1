/*
 * Checks that WeChat login and payment responses reach WeChatAuthHelper's result flows through the
 * two entry activities. Each response is written into a bundle and sent with the OpenSDK's
 * MMessageActV2. Robolectric records the activity start instead of running it, and the recorded
 * intent is then used to create the entry activity. A collector is started on the matching flow
 * before each send, so the emission has a listener.
 */
package com.telrelia.app.wxapi

import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.telrelia.app.util.WeChatAuthHelper
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The OpenSDK's classes carry no stack map frames: the test JVM must run with
// -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote (see README).
@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Sends [resp] the way WeChat does (signed intent to the entry class) and returns that intent. */
    private fun wechatCallback(resp: BaseResp, entryClass: Class<*>): Intent {
        // toBundle writes the response's fields, such as errCode and code, into the bundle that
        // the entry activity will read back.
        val bundle = Bundle().also { resp.toBundle(it) }
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = entryClass.name
            this.bundle = bundle
            content = "weixin://sendresp"
        })
        // Takes the intent that the send above tried to start. Under Robolectric it is recorded
        // rather than launched.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun wechatResultsReachTheCollectorsThroughTheEntryActivities() = runBlocking {
        // UNDISPATCHED runs the collector up to its first suspension right away, so first() is
        // already listening before the activity emits.
        val auth = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { WeChatAuthHelper.authResults.first() }
        val authIntent = wechatCallback(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-code-1" }, WXEntryActivity::class.java)
        // Only create() runs. The activity reads the response during creation and finishes itself,
        // which the next assertions check.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, authIntent).create().get()
        // The timeout makes a lost emission fail the test instead of hanging it.
        assertEquals(WeChatAuthHelper.AuthResult(ok = true, code = "wx-code-1"), withTimeout(5_000) { auth.await() })
        assertTrue(entry.isFinishing)

        val pay = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { WeChatAuthHelper.payResults.first() }
        val payIntent = wechatCallback(PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL }, WXPayEntryActivity::class.java)
        Robolectric.buildActivity(WXPayEntryActivity::class.java, payIntent).create()
        // A user-cancel code arrives as a failed PayResult carrying the 已取消支付 message.
        assertEquals(WeChatAuthHelper.PayResult(false, "已取消支付"), withTimeout(5_000) { pay.await() })
    }
}
