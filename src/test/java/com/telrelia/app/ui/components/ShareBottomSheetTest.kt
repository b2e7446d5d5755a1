/*
 * Drives ShareBottomSheet against StubServer as a signed-in user. Copy-link puts share text on the
 * clipboard whose last line is a link made by the backend. The poster button draws a poster only
 * when the backend can make a mini-program code for the payload's page. Setup starts and resets
 * the stub and then saves the mock token. Teardown forgets the session, because the session stores
 * outlive each test in this JVM.
 */
package com.telrelia.app.ui.components

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telrelia.app.TelreliaApp
import com.telrelia.app.config.MockAuth
import com.telrelia.app.ui.home.forgetSession
import com.telrelia.app.util.MiniProgramShare
import com.telrelia.app.util.ShareLinks
import com.telrelia.stub.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ShareBottomSheetTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * The scene is built from id 42, and the link test later expects the backend to turn it into
     * the query id=42 on the info detail page.
     */
    private val payload = ShareSheetPayload(
        title = "废铜回收",
        description = "二号铜 50 吨，自提",
        miniProgramPage = MiniProgramShare.INFO_DETAIL_PAGE,
        miniProgramScene = MiniProgramShare.infoScene(42),
        posterPrice = "68000",
        posterUserLine = "张三",
        contentType = "info",
        contentId = 42,
    )

    @Before
    fun signIn() {
        StubServer.start()
        StubServer.reset()
        runBlocking { TelreliaApp.instance.tokenStore.saveToken(MockAuth.DEFAULT_MOCK_TOKEN) }
    }

    @After
    fun signOut() = TelreliaApp.instance.forgetSession()

    @Test
    fun copyLinkHandsOnTheMiniProgramLinkOfThePayloadPage() {
        var dismissed = false
        rule.setContent { ShareBottomSheet(visible = true, payload = payload, onDismiss = { dismissed = true }) }
        rule.onNodeWithText("复制链接").performClick()
        // Dismissal comes only after the link request finishes, so each poll idles the main looper
        // to let its posted work run.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); dismissed }

        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val text = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The link is the last line of the clipboard text, and the next assertion checks that the
        // whole text is exactly what ShareLinks.shareText builds from the title and that link.
        val link = text.lines().last()
        assertEquals(ShareLinks.shareText("废铜回收", link), text)
        // The link the backend made opens the payload's page with its scene as the query.
        val body = OkHttpClient().newCall(Request.Builder().url(link).build()).execute().use { it.body!!.string() }
        val target = Json.parseToJsonElement(body).jsonObject["data"]!!.jsonObject
        assertEquals("pages/info/detail", target["page"]!!.jsonPrimitive.content)
        assertEquals("id=42", target["query"]!!.jsonPrimitive.content)
    }

    @Test
    fun posterIsDrawnForThePayloadPageAndAFailedCodeLeavesNoPoster() {
        // Keeping the payload in compose state lets the test swap it for the same sheet without
        // calling setContent again.
        var current by mutableStateOf(payload.copy(miniProgramPage = ""))
        rule.setContent { ShareBottomSheet(visible = true, payload = current, onDismiss = {}) }
        // Without a page the backend makes no mini-program code, so there is no poster.
        rule.onNodeWithText("生成海报").performClick()
        // A failed poster shows up only as this toast, so the test waits on AppToast's message.
        rule.waitUntil(15_000) { AppToast.message.value == "海报生成失败，请稍后重试" }
        assertTrue(rule.onAllNodesWithContentDescription("分享海报").fetchSemanticsNodes().isEmpty())

        // Restoring the page makes the second attempt succeed on the same sheet after the failure.
        current = payload
        rule.onNodeWithText("生成海报").performClick()
        rule.waitUntil(15_000) {
            rule.onAllNodesWithContentDescription("分享海报").fetchSemanticsNodes().isNotEmpty()
        }
        // The save button appears only once a poster has been drawn.
        rule.onNodeWithText("保存到相册").assertExists()
    }
}
