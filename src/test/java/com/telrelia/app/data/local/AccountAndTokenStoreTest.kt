package com.telrelia.app.data.local

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.telrelia.app.ui.home.forgetSession
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountAndTokenStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun signOut() = forgetSession(AccountStore(context), TokenStore(context))

    // J42: saved accounts stay one per user, newest first, at most eight; an expired session keeps
    // the entry but drops its tokens and the active mark.
    @Test
    fun savedAccountsAreDedupedCappedAndExpire() = runBlocking {
        val store = AccountStore(context)
        for (i in 1..9) store.upsert(SavedAccount(id = "u_$i", userId = i, token = "t$i"))
        store.upsert(SavedAccount(id = "t_x", userId = 3, token = "t3b"))
        val ids = store.snapshot().map { it.id }
        assertEquals(8, ids.size)
        assertEquals("t_x", ids.first())
        assertEquals(listOf(false, false), listOf("u_3" in ids, "u_1" in ids))

        store.markSessionExpired("t_x")
        assertEquals("", store.activeId())
        assertEquals("" to "", store.findById("t_x")!!.let { it.token to it.refreshToken })

        // Switching to the oldest saved account makes it the last used, so a new save evicts another.
        Thread.sleep(2)
        store.setActiveId("u_2")
        Thread.sleep(2)
        store.upsert(SavedAccount(id = "u_10", userId = 10, token = "t10"))
        assertEquals(listOf(true, false), store.snapshot().map { it.id }.let { listOf("u_2" in it, "u_4" in it) })
    }

    // S01: once logout has begun, a late refresh result is not written back; a real login is.
    @Test
    fun refreshAfterLogoutIsDropped() = runBlocking {
        val tokens = TokenStore(context)
        tokens.saveTokens(AuthTokens("a1", "r1", 5_000L))
        tokens.beginLogout()
        tokens.saveTokens(AuthTokens("a2", "r2"), fromRefresh = true)
        assertEquals(AuthTokens("a1", "r1", 5_000L), tokens.currentTokens())
        tokens.clearToken()
        assertEquals("", tokens.snapshotAccessToken())
        tokens.saveTokens(AuthTokens("a3"))
        assertEquals(AuthTokens("a3"), tokens.currentTokens())
    }
}
