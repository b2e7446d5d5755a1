/*
 * Holds a share URL with its bytes and, when invoked, hands both to the stored callback.
 */
package com.telrelia.app.ui.components

internal class CacheBytesForShareReady(
    private val onBytesReady: (shareUrl: String, bytes: ByteArray) -> Unit,
    private val shareUrl: String,
    private val bytes: ByteArray,
) {
    operator fun invoke() {
        onBytesReady(shareUrl, bytes)
    }
}
