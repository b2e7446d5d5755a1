/*
 * Opens the customer-service chat. resolve always builds an EnterpriseChat result from fixed
 * constants. apply acts on any result, returning a message for the caller to show, or null once it
 * has handed off.
 */
package com.telrelia.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object CustomerServiceHelper {
    private const val CORP_ID = "YOUR_CORP_ID"
    private const val URL = "https://work.weixin.qq.com/kfid/YOUR_KF_ID"

    sealed interface OpenResult {
        data class WebView(val url: String) : OpenResult
        data class EnterpriseChat(val corpId: String, val url: String) : OpenResult
        data object OpenWeChat : OpenResult
    }

    fun resolve(): OpenResult {
        return OpenResult.EnterpriseChat(corpId = CORP_ID, url = URL)
    }

    fun apply(
        context: Context,
        result: OpenResult,
        onWebView: (String) -> Unit,
    ): String? {
        return when (result) {
            is OpenResult.WebView -> {
                onWebView(result.url)
                null
            }
            is OpenResult.EnterpriseChat -> openKfLink(context, result.url, onWebView)
            OpenResult.OpenWeChat -> WeChatAuthHelper.openWeChatApp(context)
        }
    }

    // Falls back to the in-app web view when no app could open the link.
    private fun openKfLink(
        context: Context,
        url: String,
        onWebView: (String) -> Unit,
    ): String? {
        val kfLink = url.trim()
        if (kfLink.isEmpty()) {
            // This is the only path that returns a message; it is user-facing text for an unset
            // link.
            return "客服未配置"
        }
        // If startActivity throws, for example when no app handles the link, this counts as not
        // launched instead of crashing.
        val launched = runCatching {
            // NEW_TASK lets the launch work from a context that is not an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(kfLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrDefault(false)
        if (launched) {
            return null
        }
        onWebView(kfLink)
        return null
    }
}
