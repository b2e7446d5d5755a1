package com.telrelia.app.ui.navigation

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telrelia.app.MainActivity
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ChatMsgType
import com.telrelia.app.data.api.TradeOrderCreateBody
import com.telrelia.app.data.local.MockUserProfile
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.jpush.JPushHelper
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.home.forgetSession
import com.telrelia.app.ui.home.waitFor
import com.telrelia.app.ui.home.waitForText
import com.telrelia.app.util.DeepLinks
import com.telrelia.stub.StubServer
import com.telrelia.stub.openConversation
import com.telrelia.stub.postMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * MainActivity through TelreliaApp against the stub server: the whole app as AppNav joins it. The
 * home list opens on its ad row, which fills a 470dp-high window: 800dp shows the listings under it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class AppNavTest {
    companion object {
        /** Up before Robolectric creates the application, whose onCreate calls the server. */
        @JvmStatic
        @BeforeClass
        fun server() {
            StubServer.start()
        }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<TelreliaApp>()

    @Before
    fun reset() {
        StubServer.reset()
        runBlocking { app.tokenStore.clearToken() }
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent)

    private fun open(link: String) = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java))

    /** The stub reads "__DEV_MOCK_TOKEN__#u<id>" as user <id>; the mock profile tells the app who that is. */
    private fun signIn(userId: Int) =
        runBlocking { app.tokenStore.saveMockSession("__DEV_MOCK_TOKEN__#u$userId", MockUserProfile(userId, "u$userId")) }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    // From home: 我的 → 全部订单.
    private fun openAllOrders() {
        compose.waitForText("出售光亮铜 10吨")
        compose.onNodeWithText("我的").performClick()
        compose.waitForText("全部订单", substring = true)
        compose.onNodeWithText("全部订单", substring = true).performClick()
    }

    /** Clickable pictures without a label (the home ads, a chat's media), in layout order. */
    private val pictures get() = compose.onAllNodes(hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true))

    @After
    fun signOut() {
        TelreliaApp.instance.forgetSession()
        // A region picked in a test stays the app's city (app_prefs) for the next tests in this JVM.
        runBlocking { app.appPrefsStore.setLocationCity("", null) }
    }

    // S01 and the dock: the app starts on home, the dock switches tabs, and a logged-out user who
    // taps the gated messages tab is sent to login.
    @Test
    fun startShowsHomeAndTheDockSwitchesTabs() {
        launch().use {
            compose.waitForText("出售光亮铜 10吨")
            // J01: the feed opens on its index ads, not scrolled past them (the dock would read 回顶部).
            compose.waitFor { !shows("回顶部") }
            compose.onNodeWithText("我的").performClick()
            compose.waitForText("我的订单")
            compose.onAllNodesWithText("同城").onFirst().performClick()
            compose.waitForText("同城 ▾")
            compose.onNodeWithText("首页").performClick()
            compose.waitForText("出售光亮铜 10吨")
            compose.onNodeWithText("消息").performClick()
            compose.waitForText("获取验证码")
        }
    }

    // J07: a region picked from the results page (全国 ▾ -> 广东省 -> 广州市) stays applied when the
    // results page comes back from the picker: the label reads the city and only its listings show.
    @Test
    fun searchResultsKeepThePickedRegion() {
        launch().use {
            compose.waitForText("出售光亮铜 10吨")
            compose.onNodeWithContentDescription("搜索").performClick()
            compose.waitForText("全国 ▾")
            compose.onNode(hasSetTextAction()).performTextReplacement("求购")
            compose.onNodeWithText("搜索").performClick()
            compose.waitForText("求购废钢 100吨")
            compose.onNodeWithText("全国 ▾").performClick()
            compose.waitForText("广东省")
            compose.onNodeWithText("广东省").performClick()
            compose.waitForText("广州市")
            compose.onNodeWithText("广州市").performClick()
            compose.waitForText("广州市 ▾")
            compose.waitForText("求购黄板纸")
            compose.waitFor { !shows("求购废钢 100吨") }
        }
    }

    // S03: the registered telrelia:// link and the app-host https link both open the listing.
    @Test
    fun deepLinksOpenTheListing() {
        val links = listOf("telrelia://detail/1", DeepLinks.INFO_URI_PATTERN.replace("{infoId}", "1"))
        for (link in links) {
            launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java)).use {
                compose.waitForText("我想要")
                compose.onAllNodesWithText("出售光亮铜 10吨").onFirst().assertExists()
            }
        }
    }

    // S02: a tapped notification goes JPushHelper -> MainActivity extras -> the notification centre.
    @Test
    fun aTappedPushOpensItsTarget() {
        runBlocking { app.tokenStore.saveToken("__DEV_MOCK_TOKEN__") }
        JPushHelper.openFromNotification(app, """{"open_target":"notifications"}""")
        launch(shadowOf(app).nextStartedActivity).use {
            compose.waitForText("通知消息")
        }
    }

    // J51 + the dock: after a login from the gated messages tab: login lands on 我的, and 首页 shows home.
    @Test
    fun dockHomeShowsHomeAfterLogin() {
        launch().use {
            compose.waitForText("出售光亮铜 10吨")
            compose.onNodeWithText("消息").performClick()
            compose.onNodeWithText("手机号").performTextInput("13800000002")
            compose.onNodeWithText("获取验证码").performClick()
            compose.onNodeWithText("同意").performClick()
            compose.waitForText("s后重发", substring = true)
            compose.onNodeWithText("验证码").performTextInput("123456")
            click("登录")
            compose.waitForText("我的订单")
            compose.onNodeWithText("首页").performClick()
            compose.waitFor { shows("出售光亮铜 10吨") && !shows("我的订单") }
        }
    }

    // J15 + J23: on the owner's own listing 生成订单 opens the order form, where the owner picks
    // the buyer; a seller without a payee account is sent to set one up.
    @Test
    fun ownerOrdersFromTheListingAndIsSentToThePayeePage() {
        signIn(1)
        // The redirect comes after the payee reply: Compose's test rule resumes it on OkHttp's thread,
        // where a device resumes it on main (BUILD-NOTES): let Navigation take that thread as main.
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) { Handler(Looper.getMainLooper()).post(runnable) }
            override fun isMainThread() = true
        })
        try {
            ownerOrdersFromTheListing()
        } finally {
            ArchTaskExecutor.getInstance().setDelegate(null)
        }
    }

    private fun ownerOrdersFromTheListing() {
        open("telrelia://detail/1").use {
            compose.waitForText("生成订单")
            click("生成订单")
            compose.waitForText("点击选择买家")
            click("点击选择买家")
            compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("李四")
            click("搜索")
            // The field reads 李四 too: wait for the result row under it.
            compose.waitFor { compose.onAllNodesWithText("李四").fetchSemanticsNodes().size > 1 }
            compose.onAllNodesWithText("李四").onLast().performClick()
            compose.waitFor { !shows("搜索") }
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[0].performTextInput("100")
            fields[1].performTextInput("2")
            fields[2].performTextInput("统货")
            compose.onNodeWithText("确认并发送给买家", substring = true).performClick()
            compose.waitFor { shows("收款账户") && shows("支付宝收款") }
            assertEquals("请先绑定微信或支付宝收款账户后再下单", AppToast.message.value)
            assertTrue(StubServer.store.orders.isEmpty())
        }
    }

    // J09 + J13: the 发布供求 icon on a company page opens publishing.
    @Test
    fun publishIconOnTheCompanyPageOpensPublishing() {
        signIn(1)
        open("telrelia://company/1").use {
            compose.waitFor { compose.onAllNodesWithContentDescription("发布供求").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("发布供求").performClick()
            compose.waitForText("发布供求，高效对接资源")
        }
    }

    // J26 + J27 + J12: a chat opened from the messages tab; a tap on its video message opens the
    // video player.
    @Test
    fun chatVideoOpensThePlayer() {
        signIn(1)
        synchronized(StubServer.store) {
            StubServer.store.openConversation(2, 1, 0).also {
                StubServer.store.postMessage(it, 2, ChatMsgType.VIDEO, "${StubServer.defaultBaseUrl()}/media/seed/demo.mp4")
            }
        }
        launch().use {
            compose.waitForText("出售光亮铜 10吨")
            compose.onNodeWithText("消息").performClick()
            compose.waitForText("李四")
            click("李四")
            compose.waitFor { shows("发送") && shows("李四") && pictures.fetchSemanticsNodes().isNotEmpty() }
            pictures.onLast().performClick()
            compose.waitFor { compose.onAllNodesWithContentDescription("关闭").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    // J17 + J18 + J21: after the seller rejects a refund, 我要维权 on the order detail (opened from
    // 我的 → 全部订单) opens the evidence page, as it does on the refund detail.
    @Test
    fun interveneOnTheOrderDetailOpensTheEvidencePage() {
        StubServer.store.payees[1 to "alipay"] = "seller@example.com"
        runBlocking {
            signIn(2)
            val no = OrderRepository().create(
                TradeOrderCreateBody(info_id = 1, price = 100.0, quantity = 2.0, quality = "统货", delivery_type = 1), "k1",
            ).order_no
            signIn(1)
            OrderRepository().confirm(no)
            signIn(2)
            OrderRepository().pay(no, "mock")
            val refund = OrderRepository().requestRefund(no, 50.0, "未收到货 · 不想要了", null, "r1").refund_id
            signIn(1)
            OrderRepository().decideRefund(no, false, "已发货", listOf("https://x/y.png"), refund, idempotencyKey = "d1")
        }
        signIn(2)
        launch().use {
            openAllOrders()
            compose.waitForText("出售光亮铜 10吨")
            click("出售光亮铜 10吨")
            compose.waitForText("我要维权")
            click("我要维权")
            compose.waitForText("下一步")
        }
    }

    // J17: on an order card whose listing has no company, the publisher's name opens their page.
    @Test
    fun orderCardPublisherOpensTheirPage() {
        StubServer.store.infos.getValue(3).company_id = 0
        signIn(1)
        runBlocking {
            OrderRepository().create(TradeOrderCreateBody(info_id = 3, price = 4200.0, quantity = 1.0, quality = "一级", delivery_type = 1), "k1")
        }
        launch().use {
            openAllOrders()
            compose.waitForText("PET瓶片 白色 20吨")
            click("李四")
            compose.waitForText("联系人")
        }
    }

    // J01 links: each home ad opens an app page (the in-app web page, a company page, publishing,
    // which asks a signed-out user to log in).
    @Test
    fun homeAdsOpenAppPages() {
        for ((slot, page) in listOf(0 to "行情速递", 1 to "华东再生资源有限公司", 2 to "获取验证码")) {
            launch().use {
                compose.waitFor { shows("出售光亮铜 10吨") && pictures.fetchSemanticsNodes().size >= 3 }
                pictures[slot].performClick()
                compose.waitForText(page)
            }
        }
    }
}
