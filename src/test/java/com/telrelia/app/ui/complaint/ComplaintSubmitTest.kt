package com.telrelia.app.ui.complaint

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.TradeOrderCreateBody
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.home.forgetSession
import com.telrelia.stub.StubServer
import com.telrelia.stub.str
import com.telrelia.stub.strs
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J22 through ComplaintSubmitScreen, the media picker and upload, and ComplaintRepository. */
@RunWith(RobolectricTestRunner::class)
class ComplaintSubmitTest {
    companion object {
        /** Up before the application's onCreate asks it for /config: a failed call there toasts over the test's. */
        @JvmStatic
        @BeforeClass
        fun server() {
            StubServer.start()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    // The picker loads the album and uploads on background threads that post back to the main
    // looper, so each poll also gives them a moment of real time.
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    @After
    fun signOut() = TelreliaApp.instance.forgetSession()

    // The buyer complains about an order with one album image; an empty description is refused.
    @Test
    fun buyerFilesComplaintWithImage() {
        StubServer.reset()
        val app = ApplicationProvider.getApplicationContext<Application>()
        Robolectric.setupContentProvider(Album::class.java, "media")
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // The album row's content is served by the shadow resolver (a real file descriptor needs
        // java.io opened to reflection, which this JVM does not allow).
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        shadowOf(app.contentResolver).registerInputStreamSupplier(
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1),
        ) { ByteArrayInputStream(png) }
        runBlocking { TelreliaApp.instance.tokenStore.saveToken("__DEV_MOCK_TOKEN__#u2") }
        val no = runBlocking {
            OrderRepository().create(TradeOrderCreateBody(info_id = 1, price = 50.0, quantity = 1.0, quality = "统货", delivery_type = 1), "k1").order_no
        }
        var done = false
        compose.setContent {
            ComplaintSubmitScreen(targetType = 1, targetId = no.toString(), onBack = {}, onDone = { done = true })
        }
        click("提交")
        waitFor { AppToast.message.value == "请填写投诉内容" }
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("卖家迟迟不发货")
        compose.onNodeWithContentDescription("添加图片").performScrollTo().performClick()
        waitFor { compose.onAllNodesWithContentDescription("选择").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("选择").onFirst().performClick()
        click("完成(1/9)")
        // The tile shows at once with a spinner until its upload returns.
        waitFor {
            compose.onAllNodesWithContentDescription("删除").fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty()
        }
        click("提交")
        waitFor { done }

        val complaint = StubServer.store.complaints.values.single()
        assertEquals("卖家迟迟不发货", complaint.str("content"))
        assertEquals(1, complaint.strs("images")!!.size)
    }

    /** An album holding one image row. */
    class Album : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(projection ?: arrayOf(MediaStore.MediaColumns._ID)).apply {
                addRow(projection!!.map { if (it == MediaStore.MediaColumns._ID) 1L else 100L })
            }

        override fun getType(uri: Uri) = "image/png"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
