/*
 * Maps the build type to an environment with a key and a display label. `current` is resolved once
 * from BuildConfig.BUILD_TYPE when the companion loads, and EnvStorage reads its key.
 */
package com.telrelia.app.config

import com.telrelia.app.BuildConfig

import java.util.Locale

data class AppEnv(
    val key: String,
    val label: String
) {
    /**
     * Compares keys only, so an unmapped build type named "prod" also counts as production.
     */
    val isProd: Boolean
        get() = key == PROD.key

    companion object {
        val DEV = AppEnv(key = "dev", label = "本地")
        val TEST = AppEnv(key = "test", label = "测试服")
        val PROD = AppEnv(key = "prod", label = "线上")

        val current: AppEnv = resolve(BuildConfig.BUILD_TYPE)

        fun resolve(buildType: String): AppEnv {
            return when (buildType.trim().lowercase(Locale.ROOT)) {
                "debug" -> DEV
                "staging" -> TEST
                "release" -> PROD
                else -> {
                    // An unknown type becomes its own environment: " QA Build " gives label "qa
                    // build" and key "qa_build", and a blank type becomes "unknown".
                    val safeType = buildType.trim().lowercase(Locale.ROOT).ifBlank { "unknown" }
                    val safeKey = safeType.replace(Regex("[^a-z0-9_-]"), "_")
                    AppEnv(key = safeKey, label = safeType)
                }
            }
        }
    }
}
