/*
 * Checks that resolveMediaUrl makes server paths absolute under BuildConfig.API_BASE_URL and
 * passes full URLs through. It also checks that mediaImageRequest builds a Coil request whose data
 * and disk cache key are both that resolved URL.
 */
package com.telrelia.app.media

import androidx.test.core.app.ApplicationProvider
import com.telrelia.app.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaUrlTest {
    private val base = BuildConfig.API_BASE_URL

    @Test
    fun serverPathsResolveAgainstTheApiBaseAndKeyTheImageRequest() {
        // Spaces are trimmed, and a path with or without a leading slash joins the base with one
        // slash.
        assertEquals("$base/uploads/a.jpg", resolveMediaUrl(" /uploads/a.jpg "))
        assertEquals("$base/uploads/b.png", resolveMediaUrl("uploads/b.png"))
        // A protocol-relative URL gets https, a content URI is kept as it is, and a blank input
        // gives an empty string.
        assertEquals("https://cdn.example.com/c.gif", resolveMediaUrl("//cdn.example.com/c.gif"))
        assertEquals("content://media/external/images/1", resolveMediaUrl("content://media/external/images/1"))
        assertEquals("", resolveMediaUrl("  "))

        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val request = mediaImageRequest(context, "/uploads/a.jpg", listCoverDecodeSize(0))!!
        // The disk entry is keyed by the resolved URL, where the preview actions look for it.
        assertEquals("$base/uploads/a.jpg", request.data)
        assertEquals("$base/uploads/a.jpg", request.diskCacheKey)
        // A blank path gives no request rather than one for an empty URL.
        assertNull(mediaImageRequest(context, " "))
    }
}
