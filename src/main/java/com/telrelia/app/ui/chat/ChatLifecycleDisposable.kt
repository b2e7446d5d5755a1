/*
 * Undoes a chat screen effect on disposal: it removes the lifecycle observer so it gets no more
 * events, then calls detachRealtime on the view model.
 */
package com.telrelia.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ChatLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val vm: ChatViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        vm.detachRealtime()
    }
}
