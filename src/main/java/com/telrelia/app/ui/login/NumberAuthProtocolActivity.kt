/*
 * Opens a protocol link handed over in an Intent. The activity pulls a URL from the intent's data
 * or extras and tries to read a numeric protocol id from it. If it finds one, it shows
 * ProtocolScreen for that id. Otherwise an http URL opens in a simple WebView screen, and any
 * other input closes the activity at once. Back on either screen finishes the activity.
 */
package com.telrelia.app.ui.login

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.telrelia.app.ui.theme.TelreliaTheme
import com.telrelia.app.ui.web.ProtocolScreen
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * 协议 H5 独立 Activity：能从 URL 解析出协议 id 时展示 ProtocolScreen，
 * 否则 http 开头的链接直接用 WebView 打开，其余情况直接关闭。
 */
class NumberAuthProtocolActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The same URL drives both branches: first the id lookup, then the http fallback.
        val rawUrl = resolveUrl(intent)
        val protocolId = parseAppProtocolId(rawUrl)
        if (protocolId != null) {
            setContent {
                TelreliaTheme {
                    ProtocolScreen(protocolId = protocolId, onBack = { finish() })
                }
            }
        } else if (!rawUrl.isNullOrBlank() && rawUrl.startsWith("http")) {
            // 回退：未知 URL 格式直接 WebView 打开
            setContent {
                TelreliaTheme {
                    ExternalProtocolWeb(url = rawUrl, onBack = { finish() })
                }
            }
        } else {
            finish()
        }
    }

    /**
     * Sources are tried in order: the data string, then the "url" extra, then the first extra
     * value that is a String starting with http. Blank values fall through to the next source, and
     * the result is null if none match.
     */
    private fun resolveUrl(intent: Intent?): String? =
        intent?.dataString?.takeIf { it.isNotBlank() }
            ?: intent?.getStringExtra("url")?.takeIf { it.isNotBlank() }
            ?: intent?.getStringExtra("name")?.takeIf { it.isNotBlank() && false } // 预留
            ?: intent?.extras?.keySet()?.firstNotNullOfOrNull { key ->
                (intent?.extras?.get(key) as? String)?.takeIf { it.startsWith("http") }
            }

    companion object {
        const val ACTION = "com.telrelia.app.PROTOCOL"

        /**
         * 从 H5 URL 解析 app_protocol_api id。
         *
         * 支持两种 URL path 格式：
         *  1. `/protocol/protocol/<id>/detail/...`
         *  2. `/protocol/<id>/detail/...`
         *
         * 都找不到时再看 query 里的 `id=<id>`，码是数字。
         */
        fun parseAppProtocolId(url: String?): Int? {
            val s = url?.takeIf { it.isNotBlank() } ?: return null
            // "/protocol/protocol/2848/detail/" → double protocol 路径
            // "/protocol/2848/detail/"            → 单层 path
            val result = Regex("[/:]protocol[/:](\\d+)", RegexOption.IGNORE_CASE).find(s)
                // 兜底：query 里 id=2848
                ?: Regex("[?&]id=(\\d+)", RegexOption.IGNORE_CASE).find(s)
                ?: return null
            // The path pattern wins over the query. In "/protocol/protocol/2848/detail/?id=7", the
            // first "/protocol/" is followed by a letter and fails, the second matches, and the
            // result is 2848. A digit run too large for Int gives null.
            return result.groupValues[1].toIntOrNull()
        }
    }
}

@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun ExternalProtocolWeb(url: String, onBack: () -> Unit) {
    // The Scaffold padding is applied to the WebView so the page starts below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("服务协议") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
            )
        },
    ) { padding ->
        AndroidView(
            modifier = Modifier.fillMaxSize().padding(padding),
            factory = { ctx ->
                WebView(ctx).apply {
                    // With a WebViewClient set, clicked links load inside this WebView instead of
                    // being handed to another app.
                    webViewClient = WebViewClient()
                    settings.javaScriptEnabled = true
                    loadUrl(url)
                }
            },
            onRelease = { view -> view.destroy() },
        )
    }
}
