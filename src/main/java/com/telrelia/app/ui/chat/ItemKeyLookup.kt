/*
 * Turns a per-item key function into a lookup by list index; indexes outside the list throw.
 */
package com.telrelia.app.ui.chat

/**
 * 按下标取条目后计算其 key
 */
fun interface ItemKeyLookup : (Int) -> Any {
    companion object {
        fun forKey(items: List<*>, key: Function1<Any?, Any>) =
            ItemKeyLookup { index ->
                key(items[index])
            }
    }
}
