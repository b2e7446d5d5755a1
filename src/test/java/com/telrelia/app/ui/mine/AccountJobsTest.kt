/*
 * Exercises the account, settings, phone-change, deletion, account-switch, privacy, feedback,
 * about, web and crash-log screens under Robolectric against StubServer, on a 411x1400dp screen.
 * The server starts once in @BeforeClass, before the application's onCreate calls it. Before each
 * test the store is reset, toasts are cleared, saved accounts are forgotten and user 1 is signed
 * in; @After forgets the session again. Most tests switch screens through a mutableStateOf page
 * variable read inside a single setContent, so assigning it from the test recomposes to the next
 * screen. Toasts are observed through AppToast.message, and server effects are checked in the
 * store under synchronized(store).
 */
package com.telrelia.app.ui.mine

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.TradeOrderCreateBody
import com.telrelia.app.data.local.SavedAccount
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.home.forgetSession
import com.telrelia.app.ui.home.waitFor
import com.telrelia.stub.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class AccountJobsTest {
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
    private val app get() = TelreliaApp.instance

    @Before
    fun stub() {
        StubServer.reset()
        AppToast.clear()
        forgetSavedAccounts()
        // Signing in must come after forgetSavedAccounts, because forgetting the session
        // afterwards would drop the token just saved.
        signIn(1)
    }

    // Accounts left by another test would make logout and deletion switch to them.
    @After
    fun forgetSavedAccounts() = app.forgetSession()

    /**
     * The stub reads the "#u<id>" suffix as that user, so token(3) acts as user 3.
     */
    private fun token(userId: Int) = "__DEV_MOCK_TOKEN__#u$userId"
    private fun signIn(userId: Int) = runBlocking { app.tokenStore.saveToken(token(userId)) }
    /**
     * Reads the token's current value once. After logout or account deletion the tests expect it
     * to be "".
     */
    private fun currentToken() = runBlocking { app.tokenStore.tokenFlow.first() }
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    /**
     * Matches AppToast.message exactly. Because AppToast.clear() runs before each test, a toast
     * from an earlier test cannot satisfy the wait.
     */
    private fun toast(text: String) = compose.waitFor { AppToast.message.value == text }

    // J38 + J39: settings clear the cache and log out; account security unbinds WeChat, and binding
    // WeChat or QQ reports the missing app, as the SDKs do on a device without them; with QQ
    // installed its SDK's error is shown and the QQ row leaves 绑定中….
    @Test
    fun settingsAndAccountSecurity() {
        // page is Compose state, so assigning it later swaps AccountManagementScreen for
        // SettingsScreen without a second setContent.
        var page by mutableStateOf("account")
        var loggedOut = false
        compose.setContent {
            if (page == "account") AccountManagementScreen(onBack = {}, onChangePhone = {}, onDeleteAccount = {})
            else SettingsScreen(onBack = {}, onLogout = { loggedOut = true }, onSwitchedAfterLogout = {}, onSwitchAccount = {})
        }
        // The phone is checked in its masked form, so the screen must render the number with its
        // middle digits hidden.
        compose.waitFor { shows("微信用户") && shows("138******01") }
        compose.onNodeWithText("绑定微信").performClick()
        // On a bound account, the first tap on 绑定微信 opens a confirmation, and 确认 unbinds it.
        compose.onNodeWithText("确认").performClick()
        toast("已解绑微信")
        assertNull(synchronized(store) { store.users[1]!!.wechat_openid })
        // The row is now unbound, so the same tap starts a bind, and with no app installed it
        // reports the missing app.
        compose.onNodeWithText("绑定微信").performClick()
        toast("请先安装微信")
        compose.onNodeWithText("绑定QQ").performClick()
        toast("请先安装QQ")
        // Registering that package name with the shadow package manager passes the app's install
        // check, so the next tap reaches the SDK and shows its error.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        compose.onNodeWithText("绑定QQ").performClick()
        toast("QQ登录不可用")
        // Two 未绑定 rows are expected: the row just unbound and the row whose bind failed, which has
        // also left 绑定中….
        compose.waitFor { !shows("绑定中…") && compose.onAllNodesWithText("未绑定").fetchSemanticsNodes().size == 2 }

        page = "settings"
        compose.waitFor { shows("清除缓存") }
        compose.onNodeWithText("清除缓存").performClick()
        compose.onNodeWithText("确定").performClick()
        toast("缓存已清除")
        compose.onNodeWithText("退出登录").performClick()
        compose.waitFor { loggedOut }
        // Logging out clears the stored token to the empty string.
        assertEquals("", currentToken())
    }

    // J40: changing the phone takes two SMS steps; a wrong code shows the server's error.
    @Test
    fun changePhoneInTwoSmsSteps() {
        var saved = false
        compose.setContent { ChangePhoneScreen(onBack = {}, onSaved = { saved = true }) }
        compose.waitFor { shows("138****0001") }
        compose.onNodeWithText("获取验证码").performClick()
        toast("验证码已发送")
        // Only one text field exists at this step, so hasSetTextAction() alone finds it. The stub
        // rejects the code 000000 and accepts 123456.
        compose.onNode(hasSetTextAction()).performTextInput("000000")
        compose.onNodeWithText("下一步").performClick()
        toast("验证码错误")
        // The field is found by the text it now holds so that the wrong code can be replaced.
        compose.onNode(hasSetTextAction() and hasText("000000")).performTextReplacement("123456")
        compose.onNodeWithText("下一步").performClick()
        compose.waitFor { shows("新手机号") }
        // On the second step the fields are told apart by their placeholder text.
        compose.onNode(hasSetTextAction() and hasText("请输入新手机号")).performTextInput("13900000009")
        compose.onNodeWithText("获取验证码").performClick()
        toast("验证码已发送")
        compose.onNode(hasSetTextAction() and hasText("请输入验证码")).performTextInput("123456")
        compose.onNodeWithText("确定").performClick()
        compose.waitFor { saved }
        assertEquals("13900000009", synchronized(store) { store.users[1]!!.phone })
    }

    // J41: deletion is refused while an order is open, then goes through and logs the account out.
    @Test
    fun deleteAccountRefusedWithOpenOrderThenDeleted() {
        var page by mutableStateOf(0)
        var home = false
        var deleted = false
        compose.setContent {
            if (page == 0) DeleteAccountScreen(onBack = {}, onSuccess = { deleted = true }, onHome = { home = true })
        }
        // Creating an order as user 1 for info 3 leaves user 1 with an open order, which is what
        // makes the first deletion attempt fail.
        runBlocking { OrderRepository().create(TradeOrderCreateBody(info_id = 3, price = 4200.0, quantity = 1.0, quality = "一级", delivery_type = 1), "del-k1") }
        compose.onNodeWithText("申请注销").performClick()
        compose.onNodeWithText("确认注销").performClick()
        compose.waitFor { shows("暂不能注销") }
        compose.onNodeWithText("返回首页").performClick()
        assertTrue(home)

        // The token is swapped while the screen stays composed, so the next deletion request goes
        // out as user 3, who has no open order here.
        signIn(3)
        compose.onNodeWithText("申请注销").performClick()
        compose.onNodeWithText("确认注销").performClick()
        compose.waitFor { deleted }
        // Deletion sets a deleted flag on the stored user; the record stays in the store.
        assertTrue(synchronized(store) { store.users[3]!!.deleted })
        assertEquals("", currentToken())
    }

    // J42 + J43: a saved account is switched to; the current phone may still hold another account.
    @Test
    fun switchAccountAndRegisterAnother() {
        runBlocking {
            // Two saved accounts are stored with u1 active, so tapping 李四 should switch the
            // current token to token(2).
            app.accountStore.upsert(SavedAccount(id = "u1", userId = 1, token = token(1), displayName = "测试用户"))
            app.accountStore.upsert(SavedAccount(id = "u2", userId = 2, token = token(2), displayName = "李四"))
            app.accountStore.setActiveId("u1")
        }
        var page by mutableStateOf("switch")
        var switched = false
        var assist = false
        compose.setContent {
            if (page == "switch") SwitchAccountScreen(onBack = {}, onAddExistingAccount = {}, onCreateNewAccount = {}, onReLoginAccount = {}, onSwitched = { switched = true })
            else RegisterMethodScreen(onBack = {}, onCreateWithNewPhone = {}, onAssistCreateAllowed = { assist = true })
        }
        compose.waitFor { shows("李四") && shows("测试用户") }
        compose.onNodeWithText("李四").performClick()
        compose.waitFor { switched }
        assertEquals(token(2), currentToken())

        page = "register"
        // The register page names the current account inside 【】, so a substring match is used.
        compose.waitFor { shows("【李四】", substring = true) }
        compose.onNodeWithText("当前账号辅助创建").performClick()
        compose.waitFor { assist }
    }

    // J44 + J45: the privacy page shows each permission's state; feedback is submitted with an
    // image, listed, and its reply is shown on the detail page.
    @Test
    fun privacyStatesAndFeedbackWithReply() {
        // Only CAMERA is granted, which is why exactly one row reads 已开启 while the others offer
        // 去设置.
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
        var page by mutableStateOf("privacy")
        compose.setContent {
            when (page) {
                "privacy" -> PrivacyPermissionScreen(onBack = {})
                "submit" -> FeedbackSubmitScreen(onBack = {}, onSubmitted = { page = "list" })
                "list" -> FeedbackListScreen(onBack = {}, onCreate = {}, onOpen = { page = "detail$it" })
                else -> FeedbackDetailScreen(feedbackId = page.removePrefix("detail").toLong(), onBack = {})
            }
        }
        compose.waitFor { shows("相机") && shows("已开启") && shows("去设置") }
        assertEquals(1, compose.onAllNodesWithText("已开启").fetchSemanticsNodes().size)

        page = "submit"
        compose.onNode(hasSetTextAction() and hasText("请描述您的问题或建议")).performTextInput("希望增加夜间模式")
        // The 8x8 PNG is written with ImageIO so the attached file is a real, decodable image.
        val png = File.createTempFile("feedback", ".png").apply { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this) }
        compose.onNodeWithContentDescription("添加图片").performClick()
        val activity = compose.activity
        // This takes the intent that the 添加图片 tap launched. receiveResult then answers it with the
        // PNG's file URI, as if the user had chosen that image.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // A 删除 icon appearing shows that the image was attached.
        compose.waitFor { compose.onAllNodesWithContentDescription("删除").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("提交").performClick()
        compose.waitFor { shows("希望增加夜间模式") && shows("1 张图片") && shows("待处理") }

        val id = synchronized(store) {
            val (key, item) = store.feedback.entries.single()
            // The stored images field holds an http URL, so the local file was uploaded rather
            // than sent as a file URI.
            assertTrue(item["images"].toString().contains("http"))
            // The stored entry is replaced with a new JsonObject that adds admin_reply, which the
            // detail page then shows.
            store.feedback[key] = kotlinx.serialization.json.JsonObject(item + ("admin_reply" to JsonPrimitive("已排期，下个版本上线")))
            key
        }
        compose.onNodeWithText("希望增加夜间模式").performClick()
        // onOpen passes the feedback id, so page becomes "detail" followed by the key read from
        // the store.
        compose.waitFor { page == "detail$id" && shows("已排期，下个版本上线") && shows("状态：已回复") }
    }

    // J46–J48 + J50: About shows the version and opens an agreement, which loads its title, as does
    // 权限说明 in settings; the web page loads its address; the crash log shows and clears the saved
    // crash.
    @Test
    fun aboutAgreementWebPageAndCrashLog() {
        var page by mutableStateOf("about")
        var protocolId = 0
        compose.setContent {
            when (page) {
                "about" -> AboutScreen(onBack = {}, onOpenProtocol = { protocolId = it; page = "protocol" })
                "protocol" -> com.telrelia.app.ui.web.ProtocolScreen(protocolId = protocolId, onBack = {})
                "settings" -> SettingsScreen(onBack = {}, onPolicy = { protocolId = it; page = "protocol" }, onLogout = {}, onSwitchedAfterLogout = {}, onSwitchAccount = {})
                "web" -> com.telrelia.app.ui.web.WebViewScreen(url = "https://example.com/help", title = "帮助中心", onBack = {})
                else -> com.telrelia.app.ui.debug.CrashLogScreen(onNavigateBack = {})
            }
        }
        compose.waitFor { shows("版本 1.0.0") }
        compose.onNodeWithText("用户协议").performClick()
        // The text check is an exact match, so !shows("协议") means no node's whole text is 协议 once
        // the agreement with id 1 has loaded its title.
        compose.waitFor { protocolId == 1 && shows("用户协议") && !shows("协议") }
        page = "settings"
        compose.onNodeWithText("权限说明").performClick()
        // 权限说明 in settings opens the agreement with id 3 through onPolicy.
        compose.waitFor { protocolId == 3 && shows("权限说明") && !shows("协议") }

        page = "web"
        // The WebView sits inside the decor view, so it is located by walking the view tree.
        // lastLoadedUrl is then read from its shadow.
        compose.waitFor { shows("帮助中心") && findWebView(compose.activity.window.decorView) != null }
        assertEquals("https://example.com/help", shadowOf(findWebView(compose.activity.window.decorView)).lastLoadedUrl)


        // crashFilePaths returns the paths as lines of text, and the first line is where the crash
        // file is written.
        val crashFile = com.telrelia.app.debug.CrashLogger.crashFilePaths(app).lines().first()
        // The parent directory is created first so that writeText can create the file.
        File(crashFile).apply { parentFile!!.mkdirs(); writeText("=== 崩溃报告 ===\njava.lang.IllegalStateException: boom") }
        page = "crash"
        compose.waitFor { shows("java.lang.IllegalStateException: boom", substring = true) }
        compose.onNodeWithContentDescription("清除").performClick()
        compose.waitFor { shows("暂无崩溃记录") }
        // Clearing the log deletes the crash file itself, not only the entry on screen.
        assertFalse(File(crashFile).exists())
    }

    /**
     * A depth-first search in child order that returns the first WebView found, or null when the
     * tree holds none.
     */
    private fun findWebView(view: android.view.View): android.webkit.WebView? = when (view) {
        is android.webkit.WebView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
