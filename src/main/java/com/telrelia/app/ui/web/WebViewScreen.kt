/*
 * Shows a page in a full-screen WebView under a top bar, and the bar's back button calls onBack. A
 * remembered factory, keyed on url, builds the WebView and starts loading. AndroidView calls that
 * factory to create the view and lays it out inside the scaffold padding.
 */
package com.telrelia.app.ui.web

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.telrelia.app.ui.components.AppBackIcon

/** 全屏 WebView 页面，标题为空时显示默认标题 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebViewScreen(url: String, title: String, onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title.ifBlank { "网页" }) },
                navigationIcon = {
                    IconButton(onClick = onBack) { AppBackIcon() }
                },
            )
        },
    ) { padding ->
        val factory = remember(url) {
            { context: Context ->
                WebView(context).apply {
                    // A plain WebViewClient keeps link navigation inside this WebView instead of
                    // handing it to another app.
                    webViewClient = WebViewClient()
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    loadUrl(url)
                }
            }
        }
        // The scaffold padding keeps the page from sitting under the top bar.
        AndroidView(
            factory = factory,
            modifier = Modifier.fillMaxSize().padding(padding),
            onRelease = { view -> view.destroy() },
        )
    }
}
