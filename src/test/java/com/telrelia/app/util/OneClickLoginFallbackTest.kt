package com.telrelia.app.util

import android.os.Looper
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OneClickLoginFallbackTest {

    @Test
    fun withoutCarrierOneClickTheLoginFallsBackToSms() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val outcomes = mutableListOf<String>()
        // The Mine tab's one-click entry: the carrier check fails, so SMS login opens, every time.
        repeat(2) {
            OneClickLoginLauncher.startFromMine(activity, onNeedSmsLogin = { outcomes += "sms" }, onLoggedIn = { outcomes += "in" })
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("sms", "sms"), outcomes)
        assertNull(AliyunNumberAuthHelper.cachedProbe())

        // The login screen's token request reports the same failure as one that allows SMS fallback.
        AliyunNumberAuthHelper.getLoginToken(
            activity = activity,
            protocols = emptyList(),
            onToken = { outcomes += "token" },
            onUserSwitchPhone = { outcomes += "switch" },
            onUserCancelled = { outcomes += "cancel" },
            onFailure = { _, allowSmsFallback -> outcomes += "failure sms=$allowSmsFallback" },
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("failure sms=true", outcomes.last())
    }
}
