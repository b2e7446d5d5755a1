/*
 * Adapts a per-item contentType function to lookup by index, reading items[index] on every call;
 * bad indexes throw.
 */
package com.telrelia.app.ui.chat

/**
 * 按下标取条目后计算其 contentType
 */
fun interface ItemContentTypeLookup : (Int) -> Any? {
    companion object {
        fun forContentType(
            items: List<*>,
            contentType: (Any?) -> Any?
        ) =
            ItemContentTypeLookup { index ->
                contentType(items[index])
            }
    }
}
