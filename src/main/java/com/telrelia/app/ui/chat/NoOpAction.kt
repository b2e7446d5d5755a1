/*
 * Serves as a shared no-argument callback whose invocation does nothing.
 */
package com.telrelia.app.ui.chat

/** 空操作。 */
internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
