/*
 * Checks the app-wide toast. AppToastHost shows text passed to AppToast.show and clears it once
 * its duration passes. AppToast.show drops blank text, drops text repeated within the caller's
 * interval, and turns a raw network failure into a hint that is held back for 30 s. Both tests
 * share the AppToast singleton, so the second one clears it before starting.
 */
package com.telrelia.app.ui.components

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppToastTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun hostShowsTheToastThenClearsIt() {
        // With auto-advance off, the host's 1000 ms timer moves only when advanceTimeBy is called,
        // so the test controls when the toast is seen and cleared.
        rule.mainClock.autoAdvance = false
        rule.setContent { AppToastHost(durationMs = 1_000) }
        rule.runOnIdle { AppToast.show("  已保存到相册 ") }
        rule.mainClock.advanceTimeBy(300)
        // The node is found without the surrounding spaces, so show trims the text before storing
        // it.
        rule.onNodeWithText("已保存到相册").assertExists()

        // Together with the earlier 300 ms this makes 1800 ms, past the host's 1000 ms duration.
        rule.mainClock.advanceTimeBy(1_500)
        rule.runOnIdle { assertNull(AppToast.message.value) }
        rule.onNodeWithText("已保存到相册").assertDoesNotExist()
    }

    @Test
    fun repeatsInsideTheWindowAreDroppedAndNetworkHintsWaitThirtySeconds() {
        AppToast.clear()
        AppToast.show("   ")
        assertNull(AppToast.message.value)

        AppToast.show("库存不足", minIntervalMs = 60_000L)
        // clear empties the message but keeps the record of when the text was last shown, so the
        // next identical show still falls inside the 60 s window.
        AppToast.clear()
        AppToast.show("库存不足", minIntervalMs = 60_000L)
        assertNull(AppToast.message.value)
        // The window applies to each text separately, so a different text shows at once.
        AppToast.show("数量超出上限", minIntervalMs = 60_000L)
        assertEquals("数量超出上限", AppToast.message.value)

        // A raw network failure is shown as the network hint, and the hint is not repeated within
        // 30 s even when the caller asks for no throttle.
        AppToast.clear()
        AppToast.show("java.net.SocketTimeoutException: timeout")
        val hint = AppToast.message.value!!
        AppToast.clear()
        AppToast.show("java.net.SocketTimeoutException: timeout")
        assertNull(AppToast.message.value)
        // Passing the hint text directly is held back as well, because the hint's 30 s window
        // started with the first failure.
        AppToast.show(hint)
        assertNull(AppToast.message.value)
    }
}
