/*
 * Adapts a per-item key function to the index-based form that lazy lists take.
 */
package com.telrelia.app.ui.message

/** Key lambda for LazyColumn items: maps an index to the key of the item at that index. */
private class ItemKeyLambda(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
