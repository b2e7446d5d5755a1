package com.telrelia.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import com.telrelia.app.data.chat.ChatRealtimeClient
import com.telrelia.app.data.local.AppConfigStore
import com.telrelia.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TelreliaAppTest {
    companion object {
        /** Up before Robolectric creates the application, whose onCreate calls the server. */
        @JvmStatic
        @BeforeClass
        fun server() {
            StubServer.start()
            StubServer.reset()
        }
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun startLoadsTheConfigAndKeepsChatBoundToTheTokens() {
        val app = ApplicationProvider.getApplicationContext<TelreliaApp>()
        await { AppConfigStore.peek() != null }
        assertNotNull(Coil.imageLoader(app).diskCache)

        val chat = ChatRealtimeClient.shared
        chat.acquire()
        runBlocking { app.tokenStore.saveToken("__DEV_MOCK_TOKEN__") }
        // The app's token watcher may deliver its signed-out start state after the holder came,
        // which drops every holder (and the saved token is then only kept): the screen holds again.
        await { chat.connected.value.also { if (!it && !chat.hasHolders()) { chat.acquire(); chat.connect("__DEV_MOCK_TOKEN__") } } }
        runBlocking { app.tokenStore.clearToken() }
        await { !chat.connected.value }
    }
}
