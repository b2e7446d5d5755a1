/*
 * Maps a list index to a key by applying key to that item.
 */
package com.telrelia.app.ui.media

class ItemsKeyLookup(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key.invoke(items[index])
}
