/*
 * Turns http or https links, or bare paths, on the app's web host into DeepLinkTarget values.
 * parseLink first turns a string into a Uri, then parse checks the scheme, the host and the path
 * segments.
 */
package com.telrelia.app.util

import android.net.Uri

/** Universal / App Links on [webHost]. */
object DeepLinks {

    /**
     * Only the host part is kept. If parsing gives no host, this is empty and isAppHost never
     * matches.
     */
    private val webHost: String = Uri.parse("https://www.deeplink-host.example").host ?: ""

    fun parseLink(urlOrPath: String): DeepLinkTarget? = parse(normalizeUri(urlOrPath))

    /**
     * Only the path is read, so query and fragment are ignored. Ids must be positive numbers:
     * "/order/42" gives Order(42), while "/order/0" and "/order/abc" give null.
     */
    fun parse(uri: Uri?): DeepLinkTarget? {
        if (uri == null) return null
        val scheme = uri.scheme?.lowercase()
        if (scheme != "https" && scheme != "http") return null
        if (!isAppHost(uri.host)) return null
        val segments = uri.pathSegments
        return when (segments.size) {
            1 -> when (segments[0].lowercase()) {
                "customer-service", "customer_service", "kf" -> DeepLinkTarget.CustomerService
                "publish" -> DeepLinkTarget.Publish
                else -> null
            }
            2 -> when (segments[0].lowercase()) {
                "order" -> segments[1].toLongOrNull()?.takeIf { it > 0 }?.let { DeepLinkTarget.Order(it) }
                "protocol" -> segments[1].toIntOrNull()?.takeIf { it > 0 }?.let { DeepLinkTarget.Protocol(it) }
                "company" -> segments[1].toIntOrNull()?.takeIf { it > 0 }?.let { DeepLinkTarget.Company(it) }
                "info" -> segments[1].toIntOrNull()?.takeIf { it > 0 }?.let { DeepLinkTarget.Info(it) }
                else -> null
            }
            else -> null
        }
    }

    /**
     * A value starting with "/" is joined to the https web host. Other values are parsed
     * unchanged, so "order/5" has no scheme and parse rejects it.
     */
    private fun normalizeUri(urlOrPath: String): Uri? {
        val trimmed = urlOrPath.trim()
        if (trimmed.isBlank()) return null
        if (trimmed.startsWith("/")) {
            return Uri.parse("https://www.deeplink-host.example".trimEnd('/') + trimmed)
        }
        return Uri.parse(trimmed)
    }

    private fun isAppHost(host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        val h = host.lowercase().removePrefix("www.")
        val w = webHost.lowercase().removePrefix("www.")
        return h == w
    }

    const val COMPANY_URI_PATTERN = "https://www.deeplink-host.example/company/{companyId}"
    const val INFO_URI_PATTERN = "https://www.deeplink-host.example/info/{infoId}"
}
