/*
 * Turns an item key function into a key lookup by list index.
 */
package com.telrelia.app.ui.order

private class ItemKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
