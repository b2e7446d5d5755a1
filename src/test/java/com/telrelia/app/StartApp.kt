/*
 * The start command (README), not a test of a job: starts the stub server, launches MainActivity
 * through TelreliaApp under Robolectric (with the deep link of -Dstart.uri when given), lets it
 * settle and writes a screenshot to target/start.png. Surefire runs it only when named: -Dtest=StartApp.
 */
package com.telrelia.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telrelia.stub.StubServer
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    companion object {
        /** Up before Robolectric creates the application, whose onCreate calls the server. */
        @JvmStatic
        @BeforeClass
        fun server() {
            println("stub server on " + StubServer.start())
        }
    }

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<TelreliaApp>()
        val uri = System.getProperty("start.uri").orEmpty()
        val intent = if (uri.isBlank()) Intent(app, MainActivity::class.java)
        else Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // The app's calls run on OkHttp's threads: let real time pass while the looper moves on.
            repeat(150) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File("target/start.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen of ${activity.javaClass.simpleName} ($uri) written to ${out.absolutePath}")
            }
        }
    }
}
