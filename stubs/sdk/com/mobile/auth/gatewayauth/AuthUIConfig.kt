/*
 * Stand-in for Alibaba number auth's com.mobile.auth.gatewayauth.AuthUIConfig (not served by any
 * package registry): the authorization page's agreements and the intent action that opens them.
 * The stand-in never shows the page, so it only keeps what the app sets.
 */
package com.mobile.auth.gatewayauth

class AuthUIConfig private constructor(
    val privacy: List<Pair<String, String>>,
    val protocolAction: String?,
    val packageName: String?,
) {
    class Builder {
        private val privacy = mutableListOf<Pair<String, String>>()
        private var protocolAction: String? = null
        private var packageName: String? = null

        fun setAppPrivacyOne(name: String, url: String) = apply { privacy += name to url }

        fun setAppPrivacyTwo(name: String, url: String) = apply { privacy += name to url }

        fun setAppPrivacyThree(name: String, url: String) = apply { privacy += name to url }

        fun setProtocolAction(action: String) = apply { protocolAction = action }

        fun setPackageName(name: String) = apply { packageName = name }

        fun create(): AuthUIConfig = AuthUIConfig(privacy.toList(), protocolAction, packageName)
    }
}
