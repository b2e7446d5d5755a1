package com.telrelia.app.ui.mine

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.SavedStateHandle
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.TradeOrderCreateBody
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.company.CompanyViewModel
import com.telrelia.app.ui.company.UserViewModel
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.detail.DetailViewModel
import com.telrelia.app.ui.home.forgetSession
import com.telrelia.app.ui.home.waitFor
import com.telrelia.stub.Company
import com.telrelia.stub.Fav
import com.telrelia.stub.Info
import com.telrelia.stub.StubServer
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
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** A tall screen keeps every row of the longer pages on screen, so taps land on them. */
@Config(qualifiers = "w411dp-h1400dp")
@RunWith(RobolectricTestRunner::class)
class MineJobsTest {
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
    private val store get() = StubServer.store

    @Before
    fun stub() {
        StubServer.reset()
        AppToast.clear()
        forgetSession()
        signIn(1)
    }

    @After
    fun forgetSession() = TelreliaApp.instance.forgetSession()

    /** The stub reads "__DEV_MOCK_TOKEN__#u<id>" as user <id>. */
    private fun signIn(userId: Int) =
        runBlocking { TelreliaApp.instance.tokenStore.saveToken("__DEV_MOCK_TOKEN__#u$userId") }

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun toast(text: String) = compose.waitFor { AppToast.message.value == text }

    // J30 + J31 + J49: the Mine tab shows the header, the order count and the recommendations, and
    // hands customer service off by intent; the my-companies dialog sets a default, leaves one
    // company and deletes the other (refused while it still has listings).
    @Test
    fun mineTabShowsHeaderCountsAndManagesCompanies() {
        // User 2 created company 2 (deleted below) and only joins company 3 (unbound below).
        synchronized(store) { store.companies[3] = Company(3, "苏州宏达物资", company_type = 3, creator_id = 1) }
        runBlocking { OrderRepository().create(TradeOrderCreateBody(info_id = 3, price = 4200.0, quantity = 1.0, quality = "一级", delivery_type = 1), "mine-k1") }
        signIn(2)
        val opened = mutableListOf<String>()
        compose.setContent {
            MineScreen(
                onHome = {}, onLogin = { opened += "login" }, onOpenMyPublish = {}, onOpenFavorites = {},
                onOpenBrowseHistory = {}, onOpenOrders = { opened += "orders$it" }, onOpenSettings = {},
                onOpenProfileEdit = { opened += "profile" }, onOpenCompany = {}, onEditCompany = {},
                onAddCompany = { opened += "add" }, onOpenLink = { opened += "web:$it" }, onCardClick = { _, _ -> }, onMerchant = { _, _ -> },
            )
        }
        compose.waitFor { shows("李四") && shows("1") && shows("为你推荐") }
        compose.onNodeWithText("待确认").performClick()
        compose.onNodeWithText("李四").performClick()
        compose.onNodeWithText("联系客服").performClick()
        compose.waitFor { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val handedOff = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, handedOff.action)
        assertTrue(handedOff.dataString!!.startsWith("https://work.weixin.qq.com/"))
        assertEquals(listOf("orders1", "profile"), opened)

        compose.onNodeWithText("我的企业").performClick()
        compose.waitFor { shows("广州绿源回收站") && shows("苏州宏达物资") }
        compose.onNodeWithText("设为默认").performClick()
        toast("已设为默认企业")
        assertEquals(3, synchronized(store) { store.users[2]!!.company_id })

        compose.onNodeWithText("解绑").performClick()
        compose.onAllNodesWithText("解绑").onLast().performClick()
        toast("已解绑该企业")
        compose.waitFor { !shows("苏州宏达物资") }

        compose.onNodeWithText("删除").performClick()
        compose.onAllNodesWithText("删除").onLast().performClick()
        toast("请先处理该企业的供求信息后再删除")
        synchronized(store) { store.infos.values.filter { it.company_id == 2 }.forEach { it.deleted = true } }
        compose.onNodeWithText("删除").performClick()
        compose.onAllNodesWithText("删除").onLast().performClick()
        toast("企业已删除")
        assertTrue(synchronized(store) { store.companies[2]!!.deleted })
    }

    // J35 + J36: favorites list and batch-remove; the listing, company and user pages record what
    // was viewed, and browse history lists it by tab, favorites a company from its card and clears
    // the tab.
    @Test
    fun favoritesBatchRemoveAndHistoryClears() {
        synchronized(store) { store.favorites += Fav(1, 0, 3, store.now()); store.favorites += Fav(1, 0, 4, store.now()) }
        var page by mutableStateOf("favorites")
        compose.setContent {
            if (page == "favorites") FavoritesScreen(onBack = {}, onOpenInfo = {}, onOpenCompany = {}, onOpenUserProfile = {})
            else BrowseHistoryScreen(onBack = {}, onOpenDetail = {}, onOpenCompany = {}, onOpenProfile = {})
        }
        compose.waitFor { shows("PET瓶片 白色 20吨") && shows("求购黄板纸") }
        compose.onNodeWithText("管理").performClick()
        compose.onNodeWithText("PET瓶片 白色 20吨").performClick()
        compose.onNodeWithText("取消收藏").performClick()
        toast("已取消收藏")
        compose.waitFor { !shows("PET瓶片 白色 20吨") && shows("求购黄板纸") }
        assertEquals(listOf(4), synchronized(store) { store.favorites.filter { it.user == 1 }.map { it.item } })
        // A search that fails (the session has ended) offers a retry, not the last list as its result.
        forgetSession()
        compose.onNode(hasSetTextAction()).performTextInput("铜")
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitFor { shows("加载失败，点击重试") && !shows("求购黄板纸") }
        signIn(1)
        compose.onNodeWithText("加载失败，点击重试").performClick()
        compose.waitFor { shows("暂无收藏") }

        DetailViewModel(3); CompanyViewModel(2); UserViewModel(2)
        compose.waitFor { synchronized(store) { store.history.filter { it.user == 1 }.map { it.type to it.item }.toSet() } == setOf(0 to 3, 1 to 2, 2 to 2) }
        page = "history"
        compose.waitFor { shows("PET瓶片 白色 20吨") }
        compose.onNodeWithText("用户").performClick()
        compose.waitFor { shows("李四") }
        compose.onNodeWithText("企业").performClick()
        compose.waitFor { shows("广州绿源回收站") }
        compose.onNodeWithText("收藏").performClick()
        toast("收藏成功")
        compose.waitFor { shows("已收藏") }
        compose.onNodeWithText("清空").performClick()
        compose.onNodeWithText("确定").performClick()
        toast("已清空")
        compose.waitFor { shows("暂无浏览记录") }
        assertTrue(synchronized(store) { store.history.none { it.user == 1 && it.type == 1 } && store.history.any { it.user == 1 && it.type == 0 } })
    }

    // J37: the nickname is edited and saved, and an uploaded avatar goes with the save.
    @Test
    fun profileEditSavesNameAndAvatar() {
        val model = ProfileEditViewModel()
        var saved = false
        compose.setContent { ProfileEditScreen(onBack = {}, onSaved = { saved = true }, model = model) }
        compose.waitFor { shows("测试用户") }
        compose.onNode(hasSetTextAction() and hasText("测试用户")).performTextReplacement("新昵称")
        val png = File.createTempFile("avatar", ".png").apply { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this) }
        assertTrue(runBlocking { model.uploadAvatar(compose.activity, Uri.fromFile(png)) }.isSuccess)
        compose.onNodeWithText("保存").performClick()
        compose.waitFor { saved }
        synchronized(store) {
            assertEquals("新昵称", store.users[1]!!.username)
            assertEquals(model.state.value.avatar, store.users[1]!!.avatar)
        }
        assertTrue(model.state.value.avatar.startsWith("http"))
    }

    // J14: my listings show each review state, a keyword narrows them, a listing is deleted, and a
    // save on the publish form reloads the list through the saved-state flag.
    @Test
    fun myPublishFiltersDeletesAndReloads() {
        // 20 older listings make a second page, which waits until the list nears its end.
        synchronized(store) {
            repeat(20) { k -> store.infos[100 + k] = Info(info_id = 100 + k, user_id = 1, title = "旧货$k", updated_at = "2024-01-01 00:00:00") }
        }
        val handle = SavedStateHandle()
        val vm = MyPublishViewModel()
        compose.setContent { MyPublishScreen(onBack = {}, onOpenDetail = {}, onEditPost = { _, _ -> }, savedStateHandle = handle, vm = vm) }
        compose.waitFor { shows("出售光亮铜 10吨") && shows("PP编织袋 待审核") && shows("原因：图片不清晰") }
        compose.waitFor { true }
        assertEquals(20, vm.state.value.items.size)
        compose.onNode(hasSetTextAction()).performTextInput("铜米")
        compose.onNodeWithText("搜索").performClick()
        compose.waitFor { shows("铜米 未通过") && !shows("出售光亮铜 10吨") }
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("确认删除").performClick()
        toast("已删除")
        assertTrue(synchronized(store) { store.infos[7]!!.deleted })

        compose.onAllNodesWithText("全部").onFirst().performClick()
        compose.waitFor { shows("出售光亮铜 10吨") }
        synchronized(store) { store.infos[1]!!.title = "出售光亮铜 8吨" }
        handle[MY_PUBLISH_LIST_REFRESH_KEY] = true
        compose.waitFor { shows("出售光亮铜 8吨") && handle.get<Boolean>(MY_PUBLISH_LIST_REFRESH_KEY) == false }
    }

    // J23: WeChat payee binding reports the missing WeChat app; an Alipay account is bound.
    // Narrower than the class: Robolectric lays a text field in a dialog wider than 320dp out
    // again and again and never gets idle (robolectric#8460).
    @Config(qualifiers = "w320dp-h1400dp")
    @Test
    fun payeeBindsAlipayAndReportsMissingWeChat() {
        signIn(2)
        var done = 0
        compose.setContent { PayeeBindScreen(onBack = {}, onDone = { done++ }) }
        compose.waitFor { shows("未绑定") }
        compose.onNodeWithText("微信收款").performClick()
        toast("请先安装微信")
        compose.onNodeWithText("支付宝收款").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("lisi@example.com")
        compose.onNodeWithText("确定").performClick()
        toast("绑定成功")
        compose.waitFor { shows("已绑定", substring = true) }
        assertEquals(1, done)
        assertTrue(synchronized(store) { store.payees.keys.contains(2 to "alipay") })
    }
}
