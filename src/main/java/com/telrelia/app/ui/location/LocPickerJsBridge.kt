/*
 * Relays two page-script calls to Kotlin callbacks supplied at construction.
 */
package com.telrelia.app.ui.location

import android.webkit.JavascriptInterface

internal class LocPickerJsBridge(
    private val onPick: (String) -> Unit,
    private val onReady: () -> Unit,
) {
    /**
     * WebView calls this on its bridge thread, not the main thread. The JSON arrives unparsed.
     */
    @JavascriptInterface
    fun onLocationPick(json: String) {
        onPick(json)
    }

    @JavascriptInterface
    fun onMapReady() {
        onReady()
    }
}
