/*
 * Turns a key function taking an index and its item into a key lookup by index alone.
 */
package com.telrelia.app.ui.mine

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
