/*
 * Shows one agreement or policy by its protocol id: the title from the server goes into the top
 * bar and the HTML content into a WebView. The text is fetched once per id through
 * AuthRepository.protocol; while it loads a spinner shows, and a failure shows its message, which
 * a tap retries.
 */
package com.telrelia.app.ui.web

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import com.telrelia.app.data.api.ProtocolDetail
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.AuthRepository

/** 协议/政策页：按 id 拉取标题与 HTML 正文，正文用 WebView 展示 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProtocolScreen(protocolId: Int, onBack: () -> Unit) {
    var detail by remember(protocolId) { mutableStateOf<ProtocolDetail?>(null) }
    var error by remember(protocolId) { mutableStateOf<String?>(null) }
    // Bumped by a tap on the error text, which restarts the load below.
    var attempt by remember(protocolId) { mutableIntStateOf(0) }

    LaunchedEffect(protocolId, attempt) {
        error = null
        runCatching { AuthRepository().protocol(protocolId) }
            .onSuccess { detail = it }
            .onFailure { error = mapHttpFailureMessage(it, "协议加载失败") }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(detail?.title?.takeIf { it.isNotBlank() } ?: "协议") },
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
            )
        },
    ) { padding ->
        val loaded = detail
        val message = error
        when {
            message != null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(text = message, color = Color(0xFF8A9199), modifier = Modifier.clickable { attempt += 1 })
            }
            loaded == null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFF11B658))
            }
            else -> {
                val html = loaded.content.orEmpty()
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            // Links inside the agreement stay in this WebView.
                            webViewClient = WebViewClient()
                        }
                    },
                    update = { web -> web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null) },
                    modifier = Modifier.fillMaxSize().padding(padding),
                    onRelease = { view -> view.destroy() },
                )
            }
        }
    }
}
