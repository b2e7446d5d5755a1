/*
 * Throttles search actions. rememberDebouncedAction drops calls that come too soon after the last
 * accepted one. rememberSearchBackHandler also clears focus and hides the keyboard, then calls
 * onBack after a short delay. SearchBackHandler attaches that path to system back.
 */
package com.telrelia.app.ui.search

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 节流：距上次执行不足 debounceMs 时忽略本次调用。
 */
@Composable
fun rememberDebouncedAction(
    debounceMs: Long = 400L,
    action: () -> Unit,
): () -> Unit {
    // The timestamp starts at 0, so the first call passes.
    val lastClickAt = remember { mutableLongStateOf(0L) }
    return remember(debounceMs, action) {
        {
            val now = System.currentTimeMillis()
            // With a 400 ms window, calls at t=1000 and t=1400 run, while a call at t=1300 is
            // dropped.
            if (now - lastClickAt.longValue >= debounceMs) {
                lastClickAt.longValue = now
                action()
            }
        }
    }
}

/**
 * 搜索页返回/取消：节流 + 收键盘后延迟再返回。
 */
@Composable
fun rememberSearchBackHandler(
    debounceMs: Long = 400L,
    keyboardHideDelayMs: Long = 80L,
    onBack: () -> Unit,
): () -> Unit {
    val lastClickAt = remember { mutableLongStateOf(0L) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    return remember(debounceMs, keyboardHideDelayMs, onBack) {
        {
            val now = System.currentTimeMillis()
            if (now - lastClickAt.longValue >= debounceMs) {
                lastClickAt.longValue = now
                focusManager.clearFocus(force = true)
                keyboardController?.hide()
                // The remembered scope is cancelled when the screen leaves composition, so a
                // pending onBack may never run.
                scope.launch {
                    delay(keyboardHideDelayMs)
                    onBack()
                }
            }
        }
    }
}

@Composable
fun SearchBackHandler(onBack: () -> Unit) {
    BackHandler(onBack = rememberSearchBackHandler(onBack = onBack))
}
