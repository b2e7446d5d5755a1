package com.telrelia.app.ui.home

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.local.AccountStore
import com.telrelia.app.data.local.TokenStore
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Waits (moving the main looper's clock along) until [condition] holds. */
fun ComposeTestRule.waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * The session DataStores outlive each test's app in this JVM: a saved account or token left by one
 * test would stand in for the next one's session (and keep older apps' refreshes and push reports
 * running on a session that StubServer.reset() has voided).
 */
fun TelreliaApp.forgetSession() = forgetSession(accountStore, tokenStore)

fun forgetSession(accounts: AccountStore, tokens: TokenStore) = runBlocking {
    accounts.run { snapshot().forEach { remove(it.id) }; clearActive() }
    tokens.clearToken()
}
