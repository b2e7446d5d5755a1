/*
 * Checks that AppEnv.resolve turns a build type name into an environment and that EnvStorage names
 * the token store and cache root after the dev environment that the test build runs in.
 */
package com.telrelia.app.config

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppEnvTest {
    @Test
    fun buildTypeChoosesTheEnvironmentThatKeepsLocalDataApart() {
        // Surrounding spaces and capitals are ignored: " Debug " resolves to DEV.
        assertEquals(AppEnv.DEV, AppEnv.resolve(" Debug "))
        // A name with no fixed environment becomes its own: lowercased, with the inner space made
        // an underscore in the first field and kept in the second.
        assertEquals(AppEnv("qa_build", "qa build"), AppEnv.resolve(" QA Build "))
        assertTrue(AppEnv.resolve("release").isProd)

        // The debug build that the tests run is "dev": its data sits apart from production's.
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("tokens_dev", EnvStorage.dataStoreName("tokens"))
        assertEquals("env_dev", EnvStorage.cacheRoot(context).name)
        // cacheDir must hand back a directory that already exists when it returns.
        assertTrue(EnvStorage.cacheDir(context, "media").isDirectory)
    }
}
