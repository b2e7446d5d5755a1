/*
 * Shares one stateless instance that ignores its argument and returns null.
 */
package com.telrelia.app.ui.chat

/**
 * 对任意条目都返回 null
 */
fun interface NullItemFunction : (Any?) -> Nothing? {
    companion object {
        val INSTANCE = NullItemFunction { _ -> null }
    }
}
