package com.telrelia.app.ui.login

import android.content.pm.PackageInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.TelreliaApp
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.AppToastHost
import com.telrelia.app.ui.home.forgetSession
import com.telrelia.app.util.WeChatAuthHelper
import com.telrelia.stub.StubServer
import com.telrelia.stub.newUser
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    companion object {
        /** Up before Robolectric creates the application, whose onCreate calls the server. */
        @JvmStatic
        @BeforeClass
        fun server() {
            StubServer.start()
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app get() = TelreliaApp.instance
    private var completed = 0
    private var poppedBack = 0
    private var dismissed = 0

    @Before
    fun reset() {
        StubServer.reset()
        AppToast.clear()
        signOut()
    }

    @After
    fun signOut() = app.forgetSession()

    private fun show(intent: LoginEntryIntent = LoginEntryIntent.Default): LoginViewModel {
        lateinit var vm: LoginViewModel
        compose.setContent {
            vm = viewModel()
            LoginScreen(
                onComplete = { completed++ },
                onPopBack = { poppedBack++ },
                onOpenProtocol = {},
                entryIntent = intent,
                onDismiss = { dismissed++ },
                viewModel = vm,
            )
            AppToastHost(durationMs = 60_000)
        }
        compose.waitForIdle()
        return vm
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    private fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /** Phone, code sent after accepting the agreement, code 123456, then the form's login button. */
    private fun smsLogin(phone: String) {
        compose.onNodeWithText("手机号").performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        compose.onNodeWithText("同意").performClick()
        waitForText("s后重发", substring = true)
        compose.onNodeWithText("验证码").performTextInput("123456")
        compose.onNodeWithText("登录").performClick()
    }

    private fun savedUserIds() = runBlocking { app.accountStore.snapshot().map { it.userId }.sorted() }

    // J51: nothing is sent before the agreement is accepted; the code is sent, an empty or wrong
    // code shows its error, the right one logs in, stores the session and registers for push.
    @Test
    fun smsLoginWaitsForTheAgreementThenLogsIn() {
        show()
        compose.onNodeWithText("手机号").performTextInput("13800000002")
        compose.onNodeWithText("获取验证码").performClick()
        compose.onNodeWithText("服务协议及隐私保护").assertExists()
        compose.onNodeWithText("不同意").performClick()
        compose.onNodeWithText("服务协议及隐私保护").assertDoesNotExist()
        compose.onNodeWithText("获取验证码").assertExists()

        compose.onNodeWithText("获取验证码").performClick()
        compose.onNodeWithText("同意").performClick()
        waitForText("s后重发", substring = true)
        compose.onNodeWithText("登录").performClick()
        waitForText("请输入短信验证码")
        compose.onNodeWithText("验证码").performTextInput("000000")
        compose.onNodeWithText("登录").performClick()
        waitForText("验证码错误")
        assertEquals(0, completed)

        compose.onNodeWithText("验证码").performTextReplacement("123456")
        compose.onNodeWithText("登录").performClick()
        waitFor { completed == 1 }
        assertTrue(runBlocking { app.tokenStore.currentTokens() }.accessToken.isNotBlank())
        assertEquals(listOf(2), savedUserIds())
        waitFor { StubServer.store.pushTokens[2] != null }
    }

    // J52: the carrier check reports one-click unavailable, so the form is SMS, and asking for
    // one-click anyway falls back to SMS without an error.
    @Test
    fun oneClickIsUnavailableAndFallsBackToSms() {
        val vm = show()
        waitFor { vm.state.value.oneClickEnvChecked }
        assertTrue(vm.state.value.preferSmsLogin)
        compose.onNodeWithText("本机号码一键登录").assertDoesNotExist()

        compose.runOnIdle {
            vm.setAgree(true)
            vm.requestOneClickLogin(compose.activity)
        }
        waitFor { !vm.state.value.loading }
        assertTrue(!vm.state.value.oneClickAvailable && vm.state.value.preferSmsLogin)
        assertNull(AppToast.message.value)
        compose.onNodeWithText("手机号").assertExists()
    }

    // J53, J54: without the apps the screen says WeChat and QQ are not installed; with QQ installed
    // its SDK's error (reported after login() returns) is shown and the login stops loading; a
    // WeChat code handed back to the helper logs in (the seed binds it to user 1).
    @Test
    fun weChatAndQqSayNotInstalledAndAWeChatCodeLogsIn() {
        val vm = show()
        compose.onNodeWithText("微信").performScrollTo().performClick()
        compose.onNodeWithText("同意").performClick()
        waitForText("请先安装微信")
        compose.onNodeWithText("QQ").performScrollTo().performClick()
        waitForText("请先安装QQ")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        compose.onNodeWithText("QQ").performScrollTo().performClick()
        waitForText("QQ登录不可用")
        waitFor { !vm.state.value.loading }
        assertEquals(0, completed)

        compose.runOnIdle {
            WeChatAuthHelper.handleAuthResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "mock_1" })
        }
        waitFor { completed == 1 }
        assertEquals(listOf(1), savedUserIds())
    }

    // J55: a phone with two accounts lists both, and the chosen one is logged in.
    @Test
    fun phoneWithTwoAccountsAsksWhichOne() {
        show()
        smsLogin("13800000001")
        waitForText("选择账号")
        compose.onNodeWithText("测试用户").assertExists()
        compose.onNodeWithText("张三小号").assertExists()
        compose.onAllNodesWithText("登录")[1].performClick()
        waitFor { completed == 1 }
        assertEquals(listOf(4), savedUserIds())
    }

    // J55: a new account is created under the verified phone.
    @Test
    fun createsANewAccountUnderTheVerifiedPhone() {
        show(LoginEntryIntent.CreateNew)
        smsLogin("13800000001")
        waitForText("设置用户名")
        compose.onNodeWithText("用户名").performTextInput("新小号")
        compose.onNodeWithText("创建并登录").performClick()
        waitFor { completed == 1 }
        val created = StubServer.store.users.values.single { it.username == "新小号" }
        assertEquals("13800000001", created.phone)
        assertEquals(listOf(created.user_id), savedUserIds())
    }

    // Account selection and sessions: leaving the list without a session leaves login; an account
    // already signed in on this device is taken without asking again; each login keeps its own
    // saved session, and the current token is the latest one.
    @Test
    fun accountSelectionAndSavedSessions() {
        show()
        smsLogin("13800000001")
        waitForText("选择账号")
        compose.runOnIdle { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor { poppedBack == 1 }
        assertTrue(runBlocking { app.tokenStore.currentTokens() }.accessToken.isBlank())

        compose.onNodeWithText("登录").performClick()
        waitForText("选择账号")
        compose.onAllNodesWithText("登录")[1].performClick()
        waitFor { completed == 1 }
        val user4Token = runBlocking { app.tokenStore.currentTokens() }.accessToken

        // Held by the activity and cleared with it, so its WeChat/QQ collectors end with the test.
        val again = ViewModelProvider(compose.activity).get("again", LoginViewModel::class.java)
        compose.runOnIdle {
            again.setPhone("13800000001")
            again.setSmsCode("123456")
            again.setAgree(true)
            again.login()
        }
        waitFor { again.state.value.success }
        assertEquals(LoginStep.Form, again.state.value.step)
        assertEquals(user4Token, runBlocking { app.tokenStore.currentTokens() }.accessToken)

        compose.runOnIdle { again.selectPhoneAccount(1) }
        // Until the whole login is done: the stores are shared by the JVM, and a write of it left
        // on the main looper when the test ends would hang its store for every later test.
        waitFor { !again.state.value.loading && savedUserIds() == listOf(1, 4) }
        val saved = runBlocking { app.accountStore.snapshot() }
        val current = runBlocking { app.tokenStore.currentTokens() }.accessToken
        assertNotEquals(user4Token, current)
        assertEquals(current, saved.single { it.userId == 1 }.token)
        assertEquals(user4Token, saved.single { it.userId == 4 }.token)
    }

    // A phone at its account limit cannot create another: the screen says so and goes to
    // switch-account.
    @Test
    fun phoneAtItsLimitGoesToSwitchAccount() {
        repeat(3) { StubServer.store.newUser("13800000001") }
        show(LoginEntryIntent.CreateNew)
        smsLogin("13800000001")
        waitFor { dismissed == 1 }
        waitForText("已经不能再创建新账号")
        assertEquals(0, completed)
    }
}
