/*
 * Makes the soft keyboard renegotiate when focus moves between a numeric field and a text-like
 * field. The singleton keeps the last class seen and the pending switch job across calls. Callers
 * must call onFocused on every field focus; the first call only records the class.
 */
package com.telrelia.app.ui.components

import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 纯数字类 ↔ Text-like 类型切换时强制 IME 重新协商。
 *
 * 由单例记住上一次 class，检测到 class 变化时执行 hide + 短延迟 + restartInput + show。
 */
object FormImeKeyboardTypeSwitch {
    /**
     * Holding the job lets a quick second switch cancel an unfinished hide/restart/show sequence
     * before starting its own.
     */
    private var switchJob: Job? = null
    private val lastClass = AtomicReference<Int?>(null)

    fun onFocused(
        keyboardType: KeyboardType,
        view: View,
        keyboardController: SoftwareKeyboardController?,
        scope: CoroutineScope
    ) {
        // Despite its name, this is the class of the field just focused.
        val prevClass = imeClassOf(keyboardType)
        // getAndSet stores the new class and returns the old one in one step; a null result on the
        // first call means no restart.
        val prevClassValue = lastClass.getAndSet(prevClass)
        if (prevClassValue != null && prevClassValue != prevClass) {
            switchJob?.cancel()
            switchJob = scope.launch {
                keyboardController?.hide()
                delay(48)
                // restartInput makes the IME re-read the view's input settings so the new keyboard
                // type applies; if the service is null, only hide and show run.
                view.context.getSystemService(InputMethodManager::class.java)
                    ?.restartInput(view)
                keyboardController?.show()
            }
        }
    }

    /**
     * Switching from Text to Email keeps class 0 and does nothing, while switching from Text to
     * Phone changes 0 to 1 and triggers a restart.
     */
    private fun imeClassOf(kt: KeyboardType): Int = when (kt) {
        KeyboardType.Number,
        KeyboardType.NumberPassword,
        KeyboardType.Decimal,
        KeyboardType.Phone -> 1  // numeric class
        else -> 0                 // text-like class
    }
}
