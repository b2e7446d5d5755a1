package com.telrelia.app.ui.detail

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telrelia.app.TelreliaApp
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.home.forgetSession
import com.telrelia.app.ui.video.VideoPlayerScreen
import com.telrelia.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DetailScreenTest {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun stub() {
        StubServer.start()
        StubServer.reset()
        // The mock token stands for user 1; listing 3 belongs to user 2 and company 2.
        runBlocking { TelreliaApp.instance.tokenStore.saveToken("__DEV_MOCK_TOKEN__") }
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    private fun shows(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @After
    fun signOut() = TelreliaApp.instance.forgetSession()

    // J08 + J11: the listing shows with its price and company snapshot; the favorite is stored,
    // the phone is revealed for dialling, "我想要" opens a conversation and share hands the listing
    // to the share sheet.
    @Test
    fun detailShowsTheListingAndRunsItsActions() {
        var chat = 0L
        compose.setContent { DetailScreen(infoId = 3, onBack = {}, onPlayVideo = {}, onOpenChat = { chat = it }) }
        waitFor { shows("PET瓶片 白色 20吨") && shows("广州绿源回收站") && shows("4200") }

        compose.onNodeWithContentDescription("收藏").performClick()
        waitFor { AppToast.message.value == "收藏成功" }
        assertTrue(StubServer.store.favorites.any { it.user == 1 && it.type == 0 && it.item == 3 })

        compose.onNodeWithContentDescription("电话").performClick()
        waitFor { shows("电话：13800000002") }
        compose.onNodeWithText("取消").performClick()
        // On a device with no dialer, 拨打 closes the dialog and the page stays.
        shadowOf(compose.activity.application).checkActivities(true)
        compose.onNodeWithContentDescription("电话").performClick()
        waitFor { shows("电话：13800000002") }
        compose.onNodeWithText("拨打").performClick()
        waitFor { !shows("电话：13800000002") }
        shadowOf(compose.activity.application).checkActivities(false)

        compose.onNodeWithText("我想要").performClick()
        waitFor { chat > 0 }
        assertEquals(3, StubServer.store.conversations.getValue(chat).infoId)

        compose.onNodeWithContentDescription("分享").performClick()
        compose.onNodeWithText("复制链接").performClick()
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        waitFor { clipboard.primaryClip?.getItemAt(0)?.text?.contains("PET瓶片 白色 20吨") == true }
    }

    // J12: the player page opens on a video and its close icon leaves it.
    @Test
    fun videoPlayerClosesThroughItsIcon() {
        var closed = false
        compose.setContent { VideoPlayerScreen(url = "${StubServer.start()}/media/seed/demo.mp4", onBack = { closed = true }) }
        compose.onNodeWithContentDescription("关闭").performClick()
        assertTrue(closed)
    }

    // Rules: without a company the poster's user snapshot is loaded instead, and a listing the
    // viewer cannot see reads as "under review or not found".
    @Test
    fun snapshotFollowsTheCompanyAndMissingListingsMapToOneMessage() {
        val userOnly = DetailViewModel(5)
        val missing = DetailViewModel(6_000)
        waitFor { userOnly.state.value.userSnapshot != null && missing.state.value.error != null }
        assertNull(userOnly.state.value.companySnapshot)
        assertEquals(3, userOnly.state.value.userSnapshot!!.user_id)
        assertEquals(INFO_UNAVAILABLE_MESSAGE, missing.state.value.error)

        val company = DetailViewModel(1)
        waitFor { company.state.value.companySnapshot != null }
        assertNotNull(company.state.value.detail!!.company)
        assertNull(company.state.value.userSnapshot)
    }
}
