/*
 * Works the same way as IndexedItemKey, building a list key from the index and the item at it.
 */
package com.telrelia.app.ui.mine

private class SecondIndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
