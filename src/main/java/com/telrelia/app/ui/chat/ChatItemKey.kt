/*
 * Turns an index into a list key by passing the index and its item to key.
 */
package com.telrelia.app.ui.chat

private class ChatItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items.get(index))
}
