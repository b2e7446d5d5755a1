/*
 * Runs the message hub, notice center and push settings screens under Robolectric against the
 * in-process StubServer. Each test seeds the store directly, then checks both the UI and the
 * store. @Before starts and resets the stub and saves a mock token so the app acts as user 1, and
 * @After forgets the session. Every read and write of the store runs inside synchronized(store).
 * badge() takes one snapshot of the unread count flow, so tests poll it through waitFor rather
 * than awaiting a change.
 */
package com.telrelia.app.ui.message

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.telrelia.app.TelreliaApp
import com.telrelia.app.ui.home.forgetSession
import com.telrelia.app.ui.home.waitFor
import com.telrelia.stub.StubServer
import com.telrelia.stub.notify
import com.telrelia.stub.openConversation
import com.telrelia.stub.postMessage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageScreensTest {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val store get() = StubServer.store

    @Before
    fun stub() {
        StubServer.start()
        StubServer.reset()
        // The "#u1" suffix is what the stub reads as user 1.
        runBlocking { TelreliaApp.instance.tokenStore.saveToken("__DEV_MOCK_TOKEN__#u1") }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * first() returns the flow's current value without waiting for a change. A single call can
     * therefore be stale, which is why every use sits inside waitFor.
     */
    private fun badge() = runBlocking { TelreliaApp.instance.messageStore.unreadCountFlow.first() }

    @After
    fun signOut() = TelreliaApp.instance.forgetSession()

    // J26 + unread counting: the list shows each conversation's unread count, the badge holds chat
    // plus notice unread, a deleted conversation leaves the list, and mark-all-read zeroes both.
    @Test
    fun hubCountsUnreadDeletesAndMarksAllRead() {
        synchronized(store) {
            // Two messages in the first conversation and one in the second produce the {李四: 2, 王五:
            // 1} unread map checked below.
            store.openConversation(2, 1, 3).let { store.postMessage(it, 2, 1, "还有货吗"); store.postMessage(it, 2, 1, "价格多少") }
            store.openConversation(3, 1, 0).let { store.postMessage(it, 3, 1, "你好") }
            store.notify(1, "审核通过", "您的信息已上架", 1, 1)
        }
        val vm = MessageHubViewModel()
        compose.setContent { MessageHubScreen(onHome = {}, onOpenChat = {}, model = vm) }
        compose.waitFor { shows("李四") && shows("王五") && shows("审核通过") }
        assertEquals(mapOf("李四" to 2, "王五" to 1), vm.chats.value.associate { it.peer.username to it.unread })
        assertEquals(1, vm.ui.value.notifyUnread)
        // 4 = 2 + 1 chat unread plus the 1 unread notice.
        compose.waitFor { badge() == 4 }

        compose.onNodeWithText("王五").performTouchInput { longClick() }
        compose.onNodeWithText("删除").performClick()
        compose.waitFor { !shows("王五") }
        // Deleting hides the conversation for user 1 instead of removing it. single() also fails
        // unless exactly one conversation has member 3.
        assertTrue(synchronized(store) { store.conversations.values.single { 3 in it.members() }.hidden.contains(1) })
        // The badge drops from 4 to 3 because 王五's one unread no longer counts once the
        // conversation is hidden.
        compose.waitFor { badge() == 3 }

        vm.markAllRead()
        // All three conditions are checked in one wait, so it passes only once the chat list, the
        // notice count and the badge all read zero together.
        compose.waitFor { vm.chats.value.all { it.unread == 0 } && vm.ui.value.notifyUnread == 0 && badge() == 0 }
        assertTrue(synchronized(store) { store.sysMessages.values.all { it.read } })
    }

    // J28: notices are listed, a link inside one opens its target and marks the notice read.
    @Test
    fun centerListsNoticesAndOpensLinks() {
        shadowOf(TelreliaApp.instance as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        synchronized(store) {
            // The body holds a link labelled 查看订单 whose target is order:5. The test expects
            // tapping it to call onOpenOrder with 5.
            store.notify(1, "订单已发货", "[查看订单](order:5)", 6, 5)
            store.notify(1, "系统维护", "今晚维护", 0, 0)
        }
        var opened = 0L
        compose.setContent { MessageCenterScreen(onBack = {}, onOpenOrder = { opened = it }) }
        compose.waitFor { shows("订单已发货") && shows("系统维护") }
        // The tap lands 2 px from the node's left edge at half its height.
        compose.onNodeWithText("查看订单").performTouchInput { click(Offset(2f, height / 2f)) } // on the link's first glyph
        compose.waitFor { opened == 5L && synchronized(store) { store.sysMessages.values.single { it.title == "订单已发货" }.read } }
        // The other notice stays unread, so opening a link marks only its own notice as read.
        assertTrue(synchronized(store) { !store.sysMessages.values.single { it.title == "系统维护" }.read })
    }

    // J29: push settings are read from the server and a switch writes the change back.
    @Test
    fun settingsReadAndChangePushSwitches() {
        compose.setContent { MessageSettingsScreen(onBackClick = {}) }
        compose.waitFor { shows("聊天消息") }
        // The switch carries 聊天消息 as its content description. Tapping it turns push_chat off for
        // user 1.
        compose.onNodeWithContentDescription("聊天消息").performClick()
        // Settings values are compared through toString(), so the stored JSON value must render as
        // "false".
        compose.waitFor { synchronized(store) { store.pushSettings[1]?.get("push_chat")?.toString() == "false" } }
        // Only the tapped switch changes: push_notice keeps its "true" value.
        assertEquals("true", synchronized(store) { store.pushSettings[1]!!["push_notice"].toString() })
    }
}
