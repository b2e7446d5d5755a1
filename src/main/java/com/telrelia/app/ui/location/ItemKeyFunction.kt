/*
 * Gives a lazy list the key for an index, built from the index and that item.
 */
package com.telrelia.app.ui.location

class ItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
