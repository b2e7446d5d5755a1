package com.telrelia.app.ui.navigation

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telrelia.app.MainActivity
import com.telrelia.app.TelreliaApp
import com.telrelia.app.jpush.JPushHelper
import com.telrelia.app.ui.home.forgetSession
import com.telrelia.app.ui.home.waitForText
import com.telrelia.app.util.DeepLinks
import com.telrelia.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity through TelreliaApp against the stub server: the whole app as AppNav joins it. */
@RunWith(RobolectricTestRunner::class)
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

    @After
    fun signOut() = TelreliaApp.instance.forgetSession()

    // S01 and the dock: the app starts on home, the dock switches tabs, and a logged-out user who
    // taps the gated messages tab is sent to login.
    @Test
    fun startShowsHomeAndTheDockSwitchesTabs() {
        launch().use {
            compose.waitForText("出售光亮铜 10吨")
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
}
