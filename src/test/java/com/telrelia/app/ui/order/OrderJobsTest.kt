package com.telrelia.app.ui.order

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.TradeOrderCreateBody
import com.telrelia.app.data.api.UserAddressWriteBody
import com.telrelia.app.data.repository.AddressRepository
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.address.AddressPickResultKeys
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.home.forgetSession
import com.telrelia.stub.StubServer
import com.telrelia.stub.findOrder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** J15–J21 through the screens, their view models and OrderRepository against the stub server. */
@RunWith(RobolectricTestRunner::class)
class OrderJobsTest {
    companion object {
        /** Up before the application's onCreate asks it for /config: a failed call there shows in empty lists' text. */
        @JvmStatic
        @BeforeClass
        fun server() {
            StubServer.start()
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun stub() {
        StubServer.reset()
    }

    /** The stub reads "__DEV_MOCK_TOKEN__#u<id>" as user <id>; user 1 sells listing 1, user 2 buys. */
    private fun signIn(userId: Int) =
        runBlocking { TelreliaApp.instance.tokenStore.saveToken("__DEV_MOCK_TOKEN__#u$userId") }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    private fun isRole(role: Role) = SemanticsMatcher.expectValue(SemanticsProperties.Role, role)

    private fun toast(text: String) = waitFor { AppToast.message.value == text }

    /** An order on listing 1 (seller 1, buyer 2) walked to the given status through the API. */
    private fun order(delivery: Int, paid: Boolean = true): Long = runBlocking {
        StubServer.store.payees[1 to "alipay"] = "seller@example.com"
        signIn(2)
        val no = OrderRepository().create(
            TradeOrderCreateBody(
                info_id = 1, price = 100.0, quantity = 2.0, quality = "统货", delivery_type = delivery,
                address = if (delivery == 0) "李四 13800000002 广州市天河区体育西路1号" else null,
            ),
            "k-${System.nanoTime()}",
        ).order_no
        signIn(1)
        OrderRepository().confirm(no)
        if (paid) {
            signIn(2)
            OrderRepository().pay(no, "mock")
        }
        no
    }

    private fun status(no: Long) = StubServer.store.findOrder(no)!!.status

    @After
    fun signOut() = TelreliaApp.instance.forgetSession()

    // J15: the buyer fills the form from a listing; the price check stops an empty form, and a
    // filled pickup order is created for the listing's seller.
    @Test
    fun buyerPlacesOrderFromListing() {
        signIn(2)
        var created: Long? = null
        compose.setContent {
            GenerateOrderScreen(
                infoId = 1, conversationId = 0L, peerUserId = 0, savedStateHandle = SavedStateHandle(),
                onBack = {}, onCreated = { id, _ -> created = id }, onPickAddress = {},
            )
        }
        waitFor { shows("出售光亮铜 10吨") && shows("确认并发送给卖家", substring = true) }
        click("确认并发送给卖家")
        toast("请输入有效价格")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("100")
        fields[1].performTextInput("2")
        fields[2].performTextInput("统货")
        compose.onNodeWithText("自提").performScrollTo().performClick()
        compose.onNodeWithText("确认并发送给卖家", substring = true).performClick()
        waitFor { created != null }
        val o = StubServer.store.orders.values.single()
        assertEquals(2, o.buyerId)
        assertEquals(1, o.sellerId)
        assertEquals(1, o.deliveryType)
    }

    // Untouched, the form sends an express order at the deal price to the buyer's default address.
    @Test
    fun untouchedFormOrdersExpressToTheDefaultAddress() {
        signIn(2)
        runBlocking {
            AddressRepository().create(
                UserAddressWriteBody("张三", "13800000002", "广东省", "广州市", "天河区", "体育西路1号", is_default = true),
                "a1",
            )
        }
        var created: Long? = null
        compose.setContent {
            GenerateOrderScreen(
                infoId = 1, conversationId = 0L, peerUserId = 0, savedStateHandle = SavedStateHandle(),
                onBack = {}, onCreated = { id, _ -> created = id }, onPickAddress = {},
            )
        }
        waitFor { shows("体育西路1号", substring = true) && shows("确认并发送给卖家", substring = true) }
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("100")
        fields[1].performTextInput("2")
        fields[2].performTextInput("统货")
        compose.onNodeWithText("确认并发送给卖家", substring = true).performClick()
        waitFor { created != null }
        val o = StubServer.store.orders.values.single()
        assertEquals(0, o.deliveryType)
        assertEquals(0, o.priceType)
        assertTrue(o.address.contains("体育西路1号"))
    }

    // The order search page shows its history below the bar: the search button keeps the field's
    // height instead of filling the page.
    @Test
    fun orderSearchShowsHistoryBelowItsBar() {
        signIn(2)
        compose.setContent { OrderSearchScreen(onBack = {}, onSearch = {}) }
        waitFor { shows("暂无搜索历史") }
        compose.onNodeWithText("暂无搜索历史").assertIsDisplayed()
    }

    // J16: a confirmed order is paid through the app's mock channel once the escrow note is agreed
    // (in a 470dp- or 640dp-high window Robolectric's tall text squeezes the pay button to nothing).
    @Test
    @Config(qualifiers = "h800dp")
    fun buyerPaysWithMockPay() {
        val no = order(delivery = 1, paid = false)
        signIn(2)
        var paid: Long? = null
        compose.setContent { OrderPayScreen(orderNo = no, onBack = {}, onPaid = { paid = it }) }
        waitFor { shows("同意托管说明") }
        click("同意托管说明")
        compose.onNodeWithText("确认支付", substring = true).performClick()
        waitFor { paid == no }
        assertEquals(3, status(no))
    }

    // J17: the seller finds a paid order under 待发货 and ships it from the card.
    @Test
    fun sellerShipsFromMyOrders() {
        val no = order(delivery = 0)
        signIn(1)
        compose.setContent {
            OrderListScreen(
                onBack = {}, onOpenOrder = {}, onOpenBills = {}, onOpenSearch = {}, onPay = {}, onRefund = {},
                onOpenCompany = {}, onOpenChat = {},
            )
        }
        waitFor { shows("出售光亮铜 10吨") }
        click("待收货")
        waitFor { !shows("出售光亮铜 10吨") }
        click("待发货")
        waitFor { shows("发货") && shows("出售光亮铜 10吨") }
        click("发货")
        waitFor { shows("车牌号可填可不填") }
        click("确定")
        toast("已发货")
        assertEquals(4, status(no))
    }

    // J18: the seller of a pickup order must give the pickup address before confirming; a picked
    // address confirms it; a pending order is closed and then deleted.
    @Test
    fun sellerConfirmsWithPickupAddressThenClosesAndDeletes() {
        StubServer.store.payees[1 to "alipay"] = "seller@example.com"
        signIn(2)
        val no = runBlocking {
            OrderRepository().create(
                TradeOrderCreateBody(info_id = 1, price = 50.0, quantity = 1.0, quality = "统货", delivery_type = 1),
                "k1",
            ).order_no
        }
        signIn(1)
        val handle = SavedStateHandle()
        var left = false
        compose.setContent {
            OrderDetailScreen(
                orderNo = no, onOpenRefundDetail = { _, _ -> }, onPayee = {}, onBack = { left = true },
                onPay = {}, onRefund = {}, onOpenChat = {}, savedStateHandle = handle,
                onPickAddress = {
                    handle[AddressPickResultKeys.SNAPSHOT] = "张三 13800000001 上海市浦东新区川沙路100号"
                    handle[AddressPickResultKeys.ADDRESS_ID] = 0L
                    handle[AddressPickResultKeys.READY] = true
                },
            )
        }
        waitFor { shows("确认订单") }
        click("确认订单")
        toast("请先选择自提地址")
        click("请选择自提地址")
        waitFor { shows("上海市浦东新区川沙路100号", substring = true) }
        click("确认订单")
        toast("已确认")
        assertEquals(2, status(no))

        click("关闭交易")
        compose.onAllNodesWithText("关闭交易").onLast().performClick()
        toast("交易已关闭")
        assertEquals(8, status(no))
        // 删除订单 sits in the top bar's overflow menu, the one unlabelled button there.
        compose.onAllNodes(isRole(Role.Button) and !hasContentDescription("返回")).onFirst().performClick()
        click("删除订单")
        compose.onNodeWithText("确定").performClick()
        waitFor { left }
        assertTrue(1 in StubServer.store.findOrder(no)!!.deletedBy)
    }

    // J19: the buyer's payment shows under 支出, not under 收入.
    @Test
    fun billsSplitIncomeAndExpense() {
        order(delivery = 1)
        signIn(2)
        compose.setContent { BillListScreen(onBack = {}, onOpenOrder = {}) }
        waitFor { shows("订单付款", substring = true) }
        click("收入")
        waitFor { shows("暂无收入") }
        click("支出")
        waitFor { shows("订单付款", substring = true) }
    }

    // J20: the buyer applies for a refund (goods status, reason from the options, amount); after
    // the seller rejects, the buyer asks the platform to step in.
    @Test
    fun buyerAppliesForRefundThenAsksForIntervention() {
        val no = order(delivery = 1)
        signIn(2)
        var page by mutableStateOf("apply")
        var refundId = 0L
        compose.setContent {
            if (page == "apply") {
                OrderRefundScreen(orderNo = no, onBack = {}, onSubmit = { refundId = it; page = "done" })
            } else if (page == "evidence") {
                OrderRefundEvidenceScreen(orderNo = no, refundId = refundId, onBack = {}, onClose = { page = "done" })
            }
        }
        waitFor { shows("未收到货") }
        click("提交申请")
        toast("请选择货物状态")
        click("未收到货")
        click("请输入退款原因")
        click("不想要了")
        click("确定")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("100")
        click("提交申请")
        waitFor { page == "done" }
        val refund = StubServer.store.refunds.values.single()
        assertEquals(100.0, refund.amount, 0.001)
        assertTrue(refund.reason.startsWith("未收到货 · 不想要了"))

        signIn(1)
        runBlocking {
            OrderRepository().decideRefund(no, false, "已发货", listOf("https://x/y.png"), refundId, idempotencyKey = "d1")
        }
        signIn(2)
        page = "evidence"
        waitFor { shows("我要维权") }
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("卖家未发货")
        click("下一步")
        waitFor { page == "done" }
        assertEquals(5, runBlocking { OrderRepository().refundDetail(refundId).refund_status })
    }

    // J20: editing a refund request sends its pictures back with it.
    @Test
    fun editingARefundKeepsItsPictures() {
        val no = order(delivery = 1)
        signIn(2)
        val pictures = listOf("${StubServer.start()}/media/seed/avatar1.png", "${StubServer.start()}/media/seed/avatar2.png")
        val refundId = runBlocking { OrderRepository().requestRefund(no, 50.0, "未收到货 · 不想要了", pictures, "r1").refund_id }
        var submitted = false
        compose.setContent { OrderRefundScreen(orderNo = no, refundId = refundId, onBack = {}, onSubmit = { submitted = true }) }
        waitFor { shows("修改退款申请") && shows("不想要了") }
        click("提交申请")
        waitFor { submitted }
        assertEquals(pictures, StubServer.store.refunds[refundId]!!.images)
    }

    // J21: the seller agrees to a refund on its detail page; the money goes back to the buyer.
    @Test
    fun sellerAgreesToRefundOnDetail() {
        val no = order(delivery = 1)
        signIn(2)
        val refundId = runBlocking { OrderRepository().requestRefund(no, 50.0, "未收到货 · 不想要了", null, "r1").refund_id }
        signIn(1)
        compose.setContent {
            OrderRefundDetailScreen(orderNo = no, refundId = refundId, onBack = {}, onOpenChat = {}, onOpenCompany = {})
        }
        waitFor { shows("同意退款") }
        click("同意退款")
        waitFor { shows("确认同意退款？") }
        compose.onAllNodesWithText("同意退款").onLast().performClick()
        toast("已同意退款")
        val o = StubServer.store.findOrder(no)!!
        assertEquals(50.0, o.refunded, 0.001)
        assertNotNull(StubServer.store.refunds[refundId])
    }
}
