/*
 * Opens this app's store listing by trying market, vendor-store and Play web URLs in order. It
 * stops at the first one that starts and returns false if none does.
 */
package com.telrelia.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object AppStoreHelper {

    fun openRatePage(context: Context): Boolean {
        val appPackage = context.packageName
        val urls = listOf(
            "market://details?id=$appPackage",
            "appmarket://details?id=$appPackage",
            "mimarket://details?id=$appPackage",
            "https://play.google.com/store/apps/details?id=$appPackage",
        )
        for (url in urls) {
            if (tryOpen(context, Uri.parse(url))) return true
        }
        return false
    }

    private fun tryOpen(context: Context, uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Any failure, such as no app handling the scheme, returns false so the next URL is tried.
        // NEW_TASK allows non-Activity contexts.
        return try {
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }
}
