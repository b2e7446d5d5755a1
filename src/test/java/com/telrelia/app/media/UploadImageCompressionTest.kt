/*
 * Checks how a picked image is prepared for upload: snapshotUriForUpload copies it into a file,
 * re-encoding it only when needed, and detectUploadImageFormat reads that file's format. Test
 * images are plain RGB pictures of a given size written with java.awt's ImageIO, saved in filesDir
 * so a file Uri can point at them. Each case checks the detected format and whether the bytes
 * changed.
 */
package com.telrelia.app.media

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadImageCompressionTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun picked(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(context.filesDir, name).apply { writeBytes(bytes) })

    /**
     * The pixels stay at their default; only the size and the container format matter here.
     */
    private fun image(format: String, width: Int, height: Int): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, it) }.toByteArray()

    private fun prepared(uri: Uri): Pair<File, UploadImageFormat> {
        val file = MediaUploadRepository.snapshotUriForUpload(context, uri, isVideo = false)
        // The format is read from the prepared copy, not the picked file, so a re-encode shows in
        // the result.
        return file to detectUploadImageFormat(context, Uri.fromFile(file))
    }

    @Test
    fun gifsAndSmallImagesGoUpAsTheyAreLargeOnesAreScaledToJpeg() {
        // A GIF keeps its bytes (and animation) even when its name says otherwise.
        val gif = image("gif", 3000, 3000)
        // The .png name does not decide the format: the content is found to be GIF, and its bytes
        // are kept though 3000 px is over the limit that scales the photo below.
        val (gifFile, gifFormat) = prepared(picked("anim.png", gif))
        assertEquals(UploadImageFormat(".gif", "image/gif"), gifFormat)
        assertArrayEquals(gif, gifFile.readBytes())

        // A PNG already within the limits is uploaded byte for byte.
        val png = image("png", 800, 600)
        val (pngFile, pngFormat) = prepared(picked("small.png", png))
        assertEquals(UploadImageFormat(".png", "image/png"), pngFormat)
        assertArrayEquals(png, pngFile.readBytes())

        // A large photo is re-encoded as JPEG with its long edge at the 2048 px limit.
        val jpeg = image("jpg", 4096, 1024)
        // The long edge of 4096 px is over the limit, so the file is re-encoded as JPEG.
        val (bigFile, bigFormat) = prepared(picked("photo.jpg", jpeg))
        assertEquals(".jpg", bigFormat.ext)
        assertFalse(jpeg.contentEquals(bigFile.readBytes()))
        // inJustDecodeBounds reads only the stored size, without decoding the pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(bigFile.absolutePath, bounds)
        assertEquals(2048, maxOf(bounds.outWidth, bounds.outHeight))
    }
}
