/*
 * Runs ApiClient, TokenStore and MessageRepository against the stub server to test the refresh on
 * 401 end to end. A real SMS login stores the first tokens. After the stub expires access tokens,
 * an unread-count call must still succeed and leave new tokens saved. Once the refresh token is
 * swapped for one the stub rejects, the same call must fail with 401 and leave the store empty.
 */
package com.telrelia.app.data.api

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.telrelia.app.data.local.AuthTokens
import com.telrelia.app.data.local.MessageStore
import com.telrelia.app.data.local.TokenStore
import com.telrelia.app.data.repository.MessageRepository
import com.telrelia.stub.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionRefreshTest {
    /**
     * The stores and client are built for this test on the Robolectric application, apart from the
     * app's own instances.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val tokenStore = TokenStore(context)
    private val api = ApiClient(tokenStore)
    private val messages = MessageRepository(api, MessageStore(context))

    @Before
    fun stub() {
        StubServer.start()
        // reset follows start so each test begins from the stub's first state, whatever an earlier
        // test left.
        StubServer.reset()
    }

    // S01: an expired access token is refreshed once on HTTP 401 and the call retried; a refresh the
    // server rejects clears the stored session.
    @Test
    fun expiredTokenIsRefreshedAndRejectedRefreshEndsSession() = runBlocking {
        val login = api.service.smsLogin(SmsLoginRequest(phone = "13800000077", code = "123456"))
        tokenStore.saveTokens(LoginTokenParser.parse(api.unwrap(login))!!.toAuthTokens())
        val first = tokenStore.currentTokens()

        StubServer.expireAccessTokens()
        // The call only returns after the 401 was met with a refresh and a retry; the stub then
        // answers 0 unread.
        assertEquals(0, messages.refreshUnreadCount(force = true))
        val refreshed = tokenStore.currentTokens()
        assertNotEquals(first.accessToken, refreshed.accessToken)
        assertTrue(refreshed.refreshToken.isNotBlank())
        assertTrue(refreshed.accessExpiresAtMillis > System.currentTimeMillis())

        StubServer.expireAccessTokens()
        // The test relies on the stub refusing "rt_revoked", so the next refresh fails.
        tokenStore.saveTokens(AuthTokens(refreshed.accessToken, "rt_revoked"))
        val failure = runCatching { messages.refreshUnreadCount(force = true) }.exceptionOrNull()
        assertEquals(401, (failure as HttpException).code())
        // A refused refresh clears the session: the access token flow and the refresh token both
        // read empty.
        assertEquals("", tokenStore.tokenFlow.first())
        assertEquals("", tokenStore.currentTokens().refreshToken)
    }
}
