/*
 * Drives the video picker sheet under Robolectric against a fake MediaStore provider and checks
 * that confirmed picks reach the caller as file copies, in the order they were tapped. The @Before
 * method registers FakeAlbum, grants video read permission and gives each of the three video
 * content URIs a byte stream. With those in place the sheet can both list the videos and copy
 * them. The test waits for three selectable cells, taps them, confirms, and then reads each copy's
 * text to prove which video it came from.
 */
package com.telrelia.app.ui.media

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CustomMediaPickerSheetTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun album() {
        // "media" is the MediaStore authority, so queries on
        // MediaStore.Video.Media.EXTERNAL_CONTENT_URI are answered by FakeAlbum.
        Robolectric.setupContentProvider(FakeAlbum::class.java, "media")
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        for (id in 1..3) {
            val uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id.toLong())
            // Each supplier returns the text "video-N" for id N, so a copy's contents name its
            // source. These ids must match the 1..3 rows that FakeAlbum returns.
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { "video-$id".byteInputStream() }
        }
    }

    @Test
    fun confirmedVideosReachTheCallerAsCopiesInPickOrder() {
        var picked: List<Uri>? = null
        var dismissed = false
        rule.setContent {
            CustomMediaPickerSheet(
                visible = true,
                kind = MediaPickerKind.Video,
                maxSelection = 2,
                showTakePhoto = false,
                showTakeVideo = false,
                onDismiss = { dismissed = true },
                onPicked = { picked = it },
            )
        }
        // The main looper is idled inside the wait so that work posted to it runs. The wait then
        // checks for exactly three cells, for up to 20,000 ms.
        rule.waitUntil(20_000) {
            ShadowLooper.idleMainLooper()
            rule.onAllNodesWithContentDescription("选择").fetchSemanticsNodes().size == 3
        }
        // Newest first: the cells show videos 3, 2, 1. Pick 1, then 3; a third pick is refused.
        val cells = rule.onAllNodesWithContentDescription("选择")
        // Cells are ordered by DATE_ADDED descending (300, 200, 100), so index 2 is video 1 and
        // index 0 is video 3.
        cells[2].performClick()
        cells[0].performClick()
        cells[1].performClick()
        // The label reads 2/2 only if the third tap left the count at the maxSelection of 2, so
        // finding this node also checks the refusal.
        rule.onNodeWithText("完成(2/2)").performClick()
        rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(); picked != null }

        assertTrue(dismissed)
        // The expected order is video 1 then video 3, the pick order, not the newest-first order
        // in which the cells are shown.
        assertEquals(listOf("video-1", "video-3"), picked!!.map { File(it.path!!).readText() })
        // The copies' names carry no extension: the list itself tells callers (the chat) they are videos.
        assertEquals(listOf(true, true), (picked as PickedMedia).isVideo)
    }

    /** Three album videos; video N was added at N*100 s (its bytes, "video-N", are registered above). */
    class FakeAlbum : ContentProvider() {
        override fun onCreate() = true

        /**
         * The uri, selection, args and sort are ignored, so every query yields the same three rows
         * in id order 1, 2, 3.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection ?: arrayOf(MediaStore.MediaColumns._ID)).apply {
                for (id in 1L..3L) {
                    addRow(projection!!.map {
                        when (it) {
                            MediaStore.MediaColumns._ID -> id
                            // DATE_ADDED is id * 100: video 3 gets 300, the newest. Every other
                            // requested column reads 5_000.
                            MediaStore.MediaColumns.DATE_ADDED -> id * 100
                            else -> 5_000L
                        }
                    })
                }
            }

        /**
         * Every URI reports video/mp4, whichever row it names.
         */
        override fun getType(uri: Uri) = "video/mp4"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
