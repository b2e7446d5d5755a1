/*
 * Drives ChatScreen and ChatViewModel under Robolectric against the in-process StubServer,
 * checking live two-user chat, history paging with recall rules, and sending a picked video.
 * Before each test the stub is started and reset, and the user 1 token is saved; afterwards the
 * session is forgotten. Tests seed the stub's store inside synchronized(store), then poll with
 * waitFor until the UI text or the view-model state catches up. The video test routes album
 * queries to VideoAlbum, which holds its answer until the test releases a static latch.
 */
package com.telrelia.app.ui.chat

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.microsoft.signalr.HubConnectionBuilder
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ChatMsgType
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.home.forgetSession
import com.telrelia.app.ui.home.waitFor
import com.telrelia.stub.Msg
import com.telrelia.stub.StubServer
import com.telrelia.stub.markRead
import com.telrelia.stub.msgJson
import com.telrelia.stub.openConversation
import com.telrelia.stub.postMessage
import io.reactivex.rxjava3.core.Single
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Read through the getter on each use, so the store is taken at that moment rather than
     * captured when the test object is built.
     */
    private val store get() = StubServer.store

    @Before
    fun stub() {
        StubServer.start()
        StubServer.reset()
        runBlocking { TelreliaApp.instance.tokenStore.saveToken("__DEV_MOCK_TOKEN__#u1") }
    }

    /**
     * This matches exact text only, so a label like 未读 must be a node's whole text to count.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @After
    fun signOut() = TelreliaApp.instance.forgetSession()

    // J27: user 1 on the chat screen, user 2 on its own hub connection. Text, image and a picked
    // listing go out and reach user 2 live; user 2's message and read receipt come back live;
    // a sent text is recalled.
    @Test
    fun twoUsersChatLive() {
        // Seeds a conversation that already holds one message. The lock guards the store against
        // the stub's hub threads, which read the same maps.
        val conv = synchronized(store) { store.openConversation(2, 1, 0).also { store.postMessage(it, 2, 1, "在吗") } }
        val peerGot = LinkedBlockingQueue<String>()
        val peer = HubConnectionBuilder.create("${StubServer.defaultBaseUrl()}/hubs/chat")
            .withAccessTokenProvider(Single.just("__DEV_MOCK_TOKEN__#u2")).build()
        // Each event is queued with a prefix, so later polls can tell delivered messages from
        // recalls.
        peer.on("ReceiveMessage", { p: Any -> peerGot.add("msg:$p") }, Any::class.java)
        peer.on("MessageRecalled", { p: Any -> peerGot.add("recall:$p") }, Any::class.java)
        peer.start().blockingAwait(10, TimeUnit.SECONDS)

        // The page is Compose state, so opening the listing picker and confirming in it recompose
        // setContent between the two screens.
        var page by mutableStateOf("chat")
        // One view model serves both pages, so the message list survives the trip to the picker.
        val vm = ChatViewModel(conv.id)
        compose.setContent {
            if (page == "chat") ChatScreen(conv.id, onBack = {}, onPickInfoEvent = { page = "pick" }, model = vm)
            else ChatPickInfoScreen(conv.id, onBack = {}, onConfirm = { page = "chat" })
        }
        compose.waitFor { shows("在吗") && shows("李四") }
        // Sending waits until the screen knows it is user 1 and its hub connection watches this
        // conversation, so the receipt and reply pushed below have a connection to reach.
        compose.waitFor { vm.ui.value.myUserId == 1 && synchronized(store) { store.hub.conns.any { it.uid == 1 && it.watching == conv.id } } }

        compose.onNode(hasSetTextAction()).performTextInput("你好")
        compose.onNodeWithText("发送").performClick()
        compose.waitFor { shows("你好") && shows("未读") }
        // poll returns null after 10 s, and the !! turns a missing delivery into a failure.
        assertTrue(peerGot.poll(10, TimeUnit.SECONDS)!!.contains("你好"))

        // The read mark is applied for user 2, which should replace the 未读 label with 已读 on the
        // sent message.
        synchronized(store) { store.markRead(conv, 2) }
        compose.waitFor { shows("已读") && !shows("未读") }
        synchronized(store) { store.postMessage(conv, 2, 1, "收到了") }
        compose.waitFor { shows("收到了") }

        // An 8x8 RGB PNG is the smallest valid image the upload path can take.
        val png = File.createTempFile("chat", ".png").apply { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this) }
        // This calls the view model directly, skipping the picker. Success shows as a type 2
        // message whose content is an uploaded http address.
        vm.uploadAndSend(compose.activity, Uri.fromFile(png), isVideo = false)
        compose.waitFor { vm.messages.value.any { it.msg_type == 2 && it.content.startsWith("http") } }

        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("发送商品").performClick()
        compose.waitFor { shows("PET瓶片 白色 20吨") }
        // Several nodes carry this text on the picker page, so the first one is clicked.
        compose.onAllNodesWithText("发送").onFirst().performClick()
        compose.waitFor { page == "chat" && vm.messages.value.any { it.msg_type == 4 } }
        val card = vm.messages.value.last { it.msg_type == 4 }.info_card!!.title
        compose.waitFor { shows(card) }
        // Takes up to three queued events, each waited for up to 5 s. generateSequence stops at
        // the first null, so a timeout shortens the list.
        val sent = generateSequence { peerGot.poll(5, TimeUnit.SECONDS) }.take(3).toList()
        assertTrue(sent.any { it.contains("msg_type=2") } && sent.any { it.contains(card) })

        // The lazy list composes only visible rows. Index 1 is 你好, the second message after the
        // seeded 在吗, so scrolling there brings its bubble into the tree before the long click.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        compose.onNodeWithText("你好").performTouchInput { longClick() }
        compose.onNodeWithText("撤回").performClick()
        compose.waitFor { shows("你撤回了一条消息") && !shows("你好") }
        // The queue was drained above, so the next event must be the recall of 你好.
        assertTrue(peerGot.poll(10, TimeUnit.SECONDS)!!.startsWith("recall:"))
        peer.stop().blockingAwait()
    }

    // Paging back: the first page holds the newest 30 messages, reaching the top loads the rest.
    // Recall: the peer's recall arrives live as a notice; an own message older than two minutes
    // is refused with the server's reason and stays.
    @Test
    fun pagesBackInHistoryAndAppliesRecallRules() {
        // Thirty-four messages alternate sender by parity; odd numbers come from user 2. One more
        // is written straight into the map, ten minutes old, and set as the conversation's last
        // message.
        val conv = synchronized(store) {
            store.openConversation(2, 1, 0).also { c ->
                (1..34).forEach { store.postMessage(c, if (it % 2 == 0) 1 else 2, 1, "第${it}条") }
                val id = store.nextId("message")
                store.messages[id] = Msg(id, c.id, 1, 1, "早前的话", null, null, null, 0, null, store.now(), store.nowSec() - 600)
                c.lastMsgId = id
            }
        }
        val vm = ChatViewModel(conv.id)
        compose.setContent { ChatScreen(conv.id, onBack = {}, model = vm) }
        // The first page holds the 30 newest: 第5条 through 第34条 (30 messages) would be expected by
        // time, but 早前的话 takes the newest slot by id. That leaves 第6条 through 第34条 plus it, so 第6条
        // comes first.
        compose.waitFor { shows("早前的话") && vm.messages.value.size == 30 }
        assertEquals("第6条", vm.messages.value.first().content)
        // Scrolling to the top row triggers the older page. The list then grows to all 35 in id
        // order, with nothing left to load.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.waitFor { vm.messages.value.size == 35 && !vm.ui.value.hasMore }
        assertEquals((1..34).map { "第${it}条" } + "早前的话", vm.messages.value.map { it.content })

        // 第33条 is odd, so user 2 sent it. Setting its status and pushing MessageRecalled to the
        // members stands in for a server-side recall.
        val peerMsg = synchronized(store) { store.messages.values.first { it.content == "第33条" } }
        synchronized(store) {
            peerMsg.status = 1
            store.hub.push(conv.members(), "MessageRecalled") { store.msgJson(peerMsg, it) }
        }
        compose.waitFor { vm.messages.value.single { it.message_id == peerMsg.id }.isRecalled }

        // The last row is 早前的话, which must be composed before it can be long-clicked.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(vm.messages.value.lastIndex)
        compose.onNodeWithText("早前的话").performTouchInput { longClick() }
        compose.onNodeWithText("撤回").performClick()
        // The refusal reaches the user as the server's toast text, and the bubble is checked to
        // still be shown.
        compose.waitFor { AppToast.message.value == "超过2分钟的消息不能撤回" }
        assertTrue(shows("早前的话"))
    }

    // J27: a video picked from the album of the chat's + panel goes out as a video message (not a
    // picture) holding its uploaded address; a tap on it opens the video page with that address.
    @Test
    fun pickedVideoIsSentAsVideo() {
        val conv = synchronized(store) { store.openConversation(2, 1, 0) }
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The latch is static and so outlives a test, which is why each run gets a fresh one
        // before the provider can be queried.
        VideoAlbum.open = CountDownLatch(1)
        // The provider is registered under the media authority, so MediaStore queries from the
        // picker land in VideoAlbum.
        Robolectric.setupContentProvider(VideoAlbum::class.java, "media")
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // The shadow resolver serves the bytes of video id 1, the same id the provider's row
        // reports.
        shadowOf(app.contentResolver).registerInputStreamSupplier(
            ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1),
        ) { "video-1".byteInputStream() }
        var played: String? = null
        val vm = ChatViewModel(conv.id)
        compose.setContent { ChatScreen(conv.id, onBack = {}, onOpenVideo = { played = it }, model = vm) }
        // The first page replaces the list: a message sent before it arrives would be dropped.
        compose.waitFor { vm.ui.value.myUserId == 1 && !vm.ui.value.loading }

        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("相册").performClick()
        // The picker waits until it shows with nothing selected and the UI is idle. Only then is
        // the album query let through, so its result lands on a laid-out sheet.
        compose.waitFor { shows("完成(0/9)") }
        compose.waitForIdle()
        VideoAlbum.open.countDown()
        // Exactly one selectable tile is expected, since the album holds one video and no
        // pictures.
        compose.waitFor { compose.onAllNodesWithContentDescription("选择").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithContentDescription("选择").performClick()
        compose.onNodeWithText("完成(1/9)").performClick()
        compose.waitFor { synchronized(store) { store.messages.values.any { it.conv == conv.id } } }
        val sent = synchronized(store) { store.messages.values.single { it.conv == conv.id } }
        assertEquals(ChatMsgType.VIDEO, sent.type)
        // The last path segment after /media/ keys the uploaded file in the stub's media map.
        val media = synchronized(store) { store.media.getValue(sent.content.substringAfterLast("/media/")) }
        assertEquals("video-1", String(media.bytes))
        assertTrue(media.type.startsWith("video/"))

        // A message bubble is found as a clickable node whose parent takes long clicks, with no
        // need for its text.
        val bubble = hasClickAction() and hasParent(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))
        compose.waitFor { compose.onAllNodes(bubble).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(bubble).performClick()
        assertEquals(sent.content, played)
    }

    /**
     * An album holding one video (id 1, its bytes registered above) and no pictures. It answers once
     * [open] is counted down: the test rule resumes the sheet's load on the loading thread, and a
     * result that lands while the new sheet is still laying out is sometimes never shown.
     */
    class VideoAlbum : ContentProvider() {
        companion object {
            /**
             * The field is shared between the provider instance Robolectric builds and the test
             * that counts the latch down.
             */
            var open = CountDownLatch(1)
        }

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(projection ?: arrayOf(MediaStore.MediaColumns._ID)).apply {
                // This blocks the querying thread for up to 10 s, then answers even if the latch
                // was never released.
                open.await(10, TimeUnit.SECONDS)
                // Only video URIs get a row: the id column holds 1 and every other requested
                // column holds 100. Image queries return an empty cursor.
                if ("/video/" in uri.toString()) addRow(projection!!.map { if (it == MediaStore.MediaColumns._ID) 1L else 100L })
            }

        /**
         * Every URI reports video/mp4, whatever its path.
         */
        override fun getType(uri: Uri) = "video/mp4"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
