/*
 * Debug page that shows what CrashLogger saved on this device: the last crash report, the last
 * startup record and the system's recent exit records, each in its own selectable text block. The
 * top bar reloads the files, shares everything as plain text through the system chooser, and
 * deletes the saved crash report. Reading happens on the IO dispatcher each time the page opens or
 * is refreshed.
 */
package com.telrelia.app.ui.debug

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.debug.CrashLogger
import com.telrelia.app.ui.components.AppToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 崩溃日志内容：最近一次崩溃、启动信息、系统退出记录 */
private data class CrashLogContent(
    val lastCrash: String?,
    val startup: String?,
    val exits: String,
    val paths: String,
)

/**
 * Shows a "reading" placeholder until the first read finishes. After that, refresh and delete keep
 * the old content on screen until the new read replaces it, because content is never set back to
 * null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CrashLogScreen(onNavigateBack: () -> Unit) {
    /**
     * The same context is used for the file reads on the IO dispatcher and for the share and
     * delete actions.
     */
    val context = LocalContext.current
    /**
     * A null value means no read has finished yet. While it is null, the body shows only the
     * placeholder and the share button returns without doing anything.
     */
    var content by remember { mutableStateOf<CrashLogContent?>(null) }
    // Bumped by refresh and delete, so the files are read again.
    var reloadKey by remember { mutableIntStateOf(0) }

    /**
     * Keyed on reloadKey, so the effect first runs on entering composition with key 0. Each later
     * bump cancels any read still running and starts a new one.
     */
    LaunchedEffect(reloadKey) {
        // Only the reads run on the IO dispatcher. The assignment to content happens back in the
        // effect's own context after all four reads have returned.
        content = withContext(Dispatchers.IO) {
            // The four reads run one after another, and the screen updates once with all of them.
            CrashLogContent(
                lastCrash = CrashLogger.readLastCrash(context),
                startup = CrashLogger.readStartupInfo(context),
                exits = CrashLogger.readProcessExitInfoBlock(context),
                paths = CrashLogger.crashFilePaths(context),
            )
        }
    }

    /**
     * The delete action calls clearLastCrash on the click thread, then bumps reloadKey. The reload
     * therefore reads the files after the clear has returned.
     */
    Scaffold(
        topBar = {
            TopAppBar(
                title = crashLogTitle,
                navigationIcon = { IconButton(onClick = onNavigateBack, content = crashLogBackIcon) },
                actions = {
                    IconButton(onClick = { reloadKey += 1 }, content = crashLogRefreshIcon)
                    IconButton(
                        onClick = {
                            val c = content ?: return@IconButton
                            val text = buildString {
                                // The shared text uses the same null fallbacks as the sections
                                // below. It leaves out the file paths, which appear only on
                                // screen.
                                appendLine("【最近崩溃】")
                                appendLine(c.lastCrash ?: "暂无崩溃记录")
                                appendLine()
                                appendLine("【启动信息】")
                                appendLine(c.startup ?: "暂无启动记录")
                                appendLine()
                                appendLine("【系统退出记录】")
                                // Uses append rather than appendLine, so the text ends with the
                                // exit block as it was read.
                                append(c.exits)
                            }
                            val send = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, text)
                            }
                            val opened = runCatching {
                                // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context
                                // that is not an Activity. runCatching turns any exception from
                                // startActivity into the failure toast.
                                context.startActivity(
                                    Intent.createChooser(send, "分享崩溃日志").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }.isSuccess
                            if (!opened) AppToast.show("无法分享")
                        },
                        content = crashLogShareIcon,
                    )
                    IconButton(
                        onClick = {
                            CrashLogger.clearLastCrash(context)
                            AppToast.show("已清除崩溃日志")
                            reloadKey += 1
                        },
                        content = crashLogDeleteIcon,
                    )
                },
            )
        },
        containerColor = Color(0xFFF5F6F8),
    ) { padding ->
        val c = content
        // The Scaffold padding is applied first and the 12dp inner padding after it, so the
        // scrolling area stays clear of the top bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
        ) {
            // return@Column leaves the column with only the placeholder text.
            if (c == null) {
                Text("读取中…", color = Color(0xFF8A9199))
                return@Column
            }
            CrashLogSection("最近崩溃", c.lastCrash ?: "暂无崩溃记录")
            CrashLogSection("启动信息", c.startup ?: "暂无启动记录")
            CrashLogSection("系统退出记录", c.exits)
            // The paths come from crashFilePaths and are shown even when every other section is
            // empty.
            CrashLogSection("日志文件", c.paths)
        }
    }
}

/**
 * Emits the title, a gap, the body and a trailing gap straight into the caller's Column, since it
 * has no layout container of its own.
 */
@Composable
private fun CrashLogSection(title: String, body: String) {
    Text(text = title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF1F2733))
    Spacer(Modifier.height(6.dp))
    // Only the body is selectable for copying; the title sits outside the SelectionContainer.
    SelectionContainer {
        Text(
            text = body,
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(10.dp),
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            color = Color(0xFF333333),
        )
    }
    Spacer(Modifier.height(14.dp))
}
